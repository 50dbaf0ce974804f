// Stand-in for the Eros framework (not served): its HTTP adapter of the Weex runtime; only the
// callback of a bundle load is used here.
package com.eros.framework.extend.adapter;

import com.taobao.weex.common.WXResponse;

public class DefaultWXHttpAdapter {
    public interface JSBundleCallback {
        void onResponse(WXResponse response);

        void onFailure(WXResponse response);
    }
}
