// Stand-in for the Weex runtime (not served): an HTTP request.
package com.taobao.weex.common;

public class WXRequest {
    public String method;
    public String url;
}
