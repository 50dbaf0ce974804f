// Stand-in for the Weex runtime (not served): the kinds of URI that a page rewrites.
package com.taobao.weex.adapter;

public interface URIAdapter {
    String IMAGE = "image";
}
