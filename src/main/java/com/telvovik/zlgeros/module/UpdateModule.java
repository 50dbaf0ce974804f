/*
 * Starts the app's download service from JS and passes it the given URL as the "url" extra.
 */
package com.telvovik.zlgeros.module;

import android.content.Intent;
import android.util.Log;

import com.alibaba.weex.plugin.annotation.WeexModule;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;
import com.telvovik.zlgeros.update.DownloadService;

@WeexModule(name = "update")
public class UpdateModule extends WXModule {


    @JSMethod(uiThread = false)
    public void uptateApp(String url) {
        Log.v("url----", url);
        Intent intent = new Intent(mWXSDKInstance.getContext(), DownloadService.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("url",url);
        // Runs off the UI thread; the call only asks for the service to start and sends no result
        // back to JS.
        mWXSDKInstance.getContext().startService(intent);
    }
}
