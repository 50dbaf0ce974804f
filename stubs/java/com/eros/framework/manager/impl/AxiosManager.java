// Stand-in for the Eros framework (not served): the framework's HTTP manager, handing requests on
// to okhttp3.
package com.eros.framework.manager.impl;

import com.eros.framework.extend.adapter.DefaultWXHttpAdapter;
import com.eros.framework.http.okhttp.OkHttpUtils;
import com.eros.framework.http.okhttp.callback.StringCallback;
import com.taobao.weex.common.WXRequest;
import com.taobao.weex.common.WXResponse;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class AxiosManager {
    /**
     * Sends the request on okhttp3's threads. A 2xx body comes back as originalData; a bad url, a
     * failed call or another status goes to onFailure.
     */
    public void loadJSBundle(WXRequest request, final DefaultWXHttpAdapter.JSBundleCallback callback) {
        HttpUrl url = request.url == null ? null : HttpUrl.parse(request.url);
        if (url == null) {
            callback.onFailure(new WXResponse());
            return;
        }
        OkHttpUtils.CLIENT.newCall(new Request.Builder().url(url).method(request.method, null).build())
                .enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        callback.onFailure(new WXResponse());
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        WXResponse wxResponse = new WXResponse();
                        try (ResponseBody body = response.body()) {
                            if (response.isSuccessful()) {
                                wxResponse.originalData = body.bytes();
                            }
                        } catch (IOException e) {
                            wxResponse.originalData = null;
                        }
                        if (wxResponse.originalData == null) {
                            callback.onFailure(wxResponse);
                        } else {
                            callback.onResponse(wxResponse);
                        }
                    }
                });
    }

    /**
     * Uploads the file as the form part "file" under its own name, with the params and headers.
     */
    public void upload(String url, String filePath, Map<String, String> params, Map<String, String> headers,
            StringCallback callback) {
        File file = new File(filePath);
        OkHttpUtils.post().url(url).params(params).headers(headers).addFile("file", file.getName(), file)
                .build().execute(callback);
    }
}
