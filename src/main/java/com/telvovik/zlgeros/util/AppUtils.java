/*
 * Static helpers that read the app's display label and package name from a Context; the label
 * comes back as a CharSequence, hence toString.
 */
package com.telvovik.zlgeros.util;

import android.content.Context;

/**
 * 应用信息
 */
public class AppUtils {

    /**
     * 应用名称(清单中 application 的 label)
     */
    public static String getAppName(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    /**
     * 应用包名
     */
    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
