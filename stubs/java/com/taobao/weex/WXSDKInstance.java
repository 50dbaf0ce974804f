// Stand-in for the Weex runtime (not served): one page. With no JS engine here, the page is Java
// code that makes the instance, hands it the modules it uses, and overrides fireEvent to receive
// what its components fire. The page's activity hands its start, stop and destroy on to those
// modules.
package com.taobao.weex;

import android.content.Context;
import android.net.Uri;

import com.taobao.weex.common.WXModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WXSDKInstance {
    private final Context mContext;
    private final List<WXModule> mModules = new ArrayList<>();

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * The module now serves this page.
     */
    public void addModule(WXModule module) {
        module.mWXSDKInstance = this;
        mModules.add(module);
    }

    public void onActivityStart() {
        for (WXModule module : mModules) {
            module.onActivityStart();
        }
    }

    public void onActivityStop() {
        for (WXModule module : mModules) {
            module.onActivityStop();
        }
    }

    public void onActivityDestroy() {
        for (WXModule module : mModules) {
            module.onActivityDestroy();
        }
    }

    public void fireEvent(String ref, String type, Map<String, Object> data) {
    }

    /**
     * No URI adapter is installed, so a URI stays as the page wrote it.
     */
    public Uri rewriteUri(Uri uri, String type) {
        return uri;
    }
}
