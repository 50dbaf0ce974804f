/*
 * Tests ZShareModule's shareFile and checkFile against files written under the external base
 * folder. With an app registered for PDF files, shareFile starts a chooser around a SEND intent.
 * After the module is attached to an instance built on the application, checkFile starts a chooser
 * around a VIEW intent. Both carry the FileProvider URI of the file. A missing file, a file
 * outside the base and a file no app takes each give a toast, and none of them starts an activity.
 */
package com.telvovik.zlgeros.module;

import static android.content.Intent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;

import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class ZShareModuleTest extends PageHost {
    private final ZShareModule module = onPage(new ZShareModule());

    private static void write(String fileName) throws Exception {
        keepExternalStorage();
        // Places a one-byte file where the module looks for the name, creating any missing
        // folders.
        File file = new File(ZFileModule.getFilePath(fileName, false));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1});
    }

    @Test
    public void aChooserOffersTheFileToAnAppThatTakesIt() throws Exception {
        write("r.pdf");
        ComponentName reader = new ComponentName("a", "a.Reader");
        IntentFilter filter = IntentFilter.create(ACTION_SEND, "application/pdf");
        filter.addAction(ACTION_VIEW);
        // Activities reached through implicit intents must declare the default category, or they
        // do not match.
        filter.addCategory(CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(reader);
        // The shadow package manager now resolves SEND and VIEW of application/pdf to this
        // activity.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(reader, filter);
        module.shareFile("{\"fileName\":\"r.pdf\"}");
        assertChooser(ACTION_SEND);
        new WXSDKInstance(app).addModule(module); // a context that is not an Activity
        module.checkFile("{\"fileName\":\"r.pdf\"}");
        assertChooser(ACTION_VIEW);
    }

    private void assertChooser(String action) {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the intent it offers as the EXTRA_INTENT extra.
        Intent intent = chooser.getParcelableExtra(EXTRA_INTENT);
        assertEquals(action, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        // The path after the FileProvider authority holds zlg and the package name, followed by
        // the file name.
        assertEquals("content://com.telvovik.zlgeros.fileprovider/zlg/com.telvovik.zlgeros/r.pdf",
                intent.getDataString());
    }

    @Test
    public void aToastTellsOfAMissingFileOrOfNoApp() throws Exception {
        // This file exists, but outside the base, so sharing it is answered like a missing one.
        write("../out.pdf");
        // No activity takes CSV files in this test, so sharing it gives the no-app toast.
        write("r.csv");
        String[] files = {"none.pdf", "../out.pdf", "r.csv"};
        String[] toasts = {"分享文件不存在", "分享文件不存在", "没有处理该文件的相关应用"};
        for (int i = 0; i < files.length; i++) {
            module.shareFile("{\"fileName\":\"" + files[i] + "\"}");
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        // None of the three calls starts an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
