// Stand-in for the Eros framework (not served): the app's Application, which starts the page
// runtime and records the application for the framework.
package com.eros.framework;

import android.app.Application;

import com.taobao.weex.WXEnvironment;

public class BMWXApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        BMWXEnvironment.mApplicationContext = this;
        WXEnvironment.sApplication = this;
    }
}
