// Stand-in for the Weex runtime (not served): one page. With no JS engine here, the page is Java
// code that makes the instance and overrides fireEvent to receive what its components fire.
package com.taobao.weex;

import android.content.Context;
import android.net.Uri;

import java.util.Map;

public class WXSDKInstance {
    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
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
