// Stand-in for the Weex runtime (not served): a node of the page with its attributes and the
// size that the page's layout gave it.
package com.taobao.weex.dom;

import java.util.HashMap;
import java.util.Map;

public class WXDomObject {
    private final String mRef;
    private final Map<String, Object> mAttrs = new HashMap<>();
    private final float mLayoutWidth;
    private final float mLayoutHeight;

    public WXDomObject(String ref, float layoutWidth, float layoutHeight) {
        mRef = ref;
        mLayoutWidth = layoutWidth;
        mLayoutHeight = layoutHeight;
    }

    public String getRef() {
        return mRef;
    }

    public Map<String, Object> getAttrs() {
        return mAttrs;
    }

    public float getLayoutWidth() {
        return mLayoutWidth;
    }

    public float getLayoutHeight() {
        return mLayoutHeight;
    }
}
