/*
 * Registers a JS module named appTools whose single method ends the whole process with exit status
 * 0.
 */
package com.telvovik.zlgeros.module;

import com.alibaba.weex.plugin.annotation.WeexModule;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

@WeexModule(name = "appTools")
public class ExitAppModule extends WXModule {


    @JSMethod(uiThread = false)
    public void appQuit() {
        System.exit(0);
    }
}
