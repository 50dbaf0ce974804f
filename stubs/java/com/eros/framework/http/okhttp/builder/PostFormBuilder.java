// Stand-in for the Eros framework (not served): builds a multipart form POST for okhttp3.
package com.eros.framework.http.okhttp.builder;

import com.eros.framework.http.okhttp.RequestCall;

import java.io.File;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostFormBuilder {
    private final Request.Builder mRequest = new Request.Builder();
    private final MultipartBody.Builder mBody = new MultipartBody.Builder().setType(MultipartBody.FORM);

    public PostFormBuilder url(String url) {
        mRequest.url(url);
        return this;
    }

    public PostFormBuilder params(Map<String, String> params) {
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                mBody.addFormDataPart(param.getKey(), param.getValue());
            }
        }
        return this;
    }

    public PostFormBuilder headers(Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                mRequest.addHeader(header.getKey(), header.getValue());
            }
        }
        return this;
    }

    public PostFormBuilder addFile(String name, String fileName, File file) {
        // Every file is sent as application/octet-stream; okhttputils instead guesses the type
        // from the file name and falls back to this only when none is known.
        mBody.addFormDataPart(name, fileName,
                RequestBody.create(MediaType.parse("application/octet-stream"), file));
        return this;
    }

    public RequestCall build() {
        return new RequestCall(mRequest.post(mBody.build()).build());
    }
}
