// Stand-in for the Weex runtime (not served): an HTTP response; originalData is the body.
package com.taobao.weex.common;

public class WXResponse {
    public byte[] originalData;
}
