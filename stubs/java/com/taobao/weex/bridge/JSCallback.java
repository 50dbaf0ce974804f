// Stand-in for the Weex runtime (not served): a page's callback; the page implements it.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
