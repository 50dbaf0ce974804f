// Stand-in for the Eros framework (not served): the framework's HTTP manager, handing requests on
// to okhttp3.
package com.eros.framework.manager.impl;

import com.eros.framework.http.okhttp.OkHttpUtils;
import com.eros.framework.http.okhttp.callback.StringCallback;

import java.io.File;
import java.util.Map;

public class AxiosManager {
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
