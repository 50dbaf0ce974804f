package com.telvovik.zlgeros.module;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.eros.framework.activity.MainActivity;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The runtime and page around a module under test; the page's callback. */
@RunWith(RobolectricTestRunner.class)
public abstract class PageHost implements JSCallback {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();

    @Override
    public void invoke(Object data) {
        results.add(data);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        results.add(data);
    }

    /** The launcher activity that shows the page of the module under test. */
    ActivityController<MainActivity> activity;

    /** Hands the module to a page shown in the launcher activity, as the runtime does. */
    <T extends WXModule> T onPage(T module) {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        WXSDKInstance page = new WXSDKInstance(activity.get());
        activity.get().addPage(page);
        page.addModule(module);
        return module;
    }

    /** The next callback result (waits up to 5 s). */
    Object next() throws InterruptedException {
        Object result = results.poll(5, TimeUnit.SECONDS);
        assertNotNull(result);
        return result;
    }

    /** Runs what other threads post to the main looper until done (up to 5 s). */
    void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            looper.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** ZFileModule's base and FileProvider's roots stay for the process: so does storage. */
    static void keepExternalStorage() {
        Path root = new File(ZFileModule.BASE_FILE_PATH).getParentFile().getParentFile().toPath();
        ShadowEnvironment.setExternalStorageDirectory(root);
        ShadowEnvironment.setExternalStoragePublicDirectory(root);
    }
}
