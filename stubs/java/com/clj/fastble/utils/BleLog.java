// Stand-in for the FastBle library (not served): the library's log and its switch.
package com.clj.fastble.utils;

import android.util.Log;

public class BleLog {
    public static boolean isPrint = true;

    public static void d(String msg) {
        if (isPrint)
            Log.d("FastBle", msg);
    }
}
