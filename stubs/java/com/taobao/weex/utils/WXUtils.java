// Stand-in for the Weex runtime (not served): reading attribute values.
package com.taobao.weex.utils;

public class WXUtils {
    /**
     * The value if it is a string, else the default.
     */
    public static String getString(Object value, String df) {
        return value instanceof String ? (String) value : df;
    }
}
