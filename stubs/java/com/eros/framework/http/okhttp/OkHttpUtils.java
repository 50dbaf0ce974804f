// Stand-in for the Eros framework (not served): starts requests that are handed on to okhttp3.
package com.eros.framework.http.okhttp;

import com.eros.framework.http.okhttp.builder.PostFormBuilder;

import okhttp3.OkHttpClient;

public class OkHttpUtils {
    public static final OkHttpClient CLIENT = new OkHttpClient();

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }
}
