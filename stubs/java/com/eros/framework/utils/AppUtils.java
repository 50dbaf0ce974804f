// Stand-in for the Eros framework (not served): app helpers.
package com.eros.framework.utils;

public class AppUtils {
    /**
     * The extension of the file's name, without the dot; empty when it has none.
     */
    public static String getFileExtName(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
