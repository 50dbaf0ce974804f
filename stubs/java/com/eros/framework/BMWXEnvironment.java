// Stand-in for the Eros framework (not served): what the framework keeps of the running app.
package com.eros.framework;

import android.content.Context;

public class BMWXEnvironment {
    public static Context mApplicationContext;
}
