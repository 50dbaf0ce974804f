/*
 * Tests UpdateModule.uptateApp, which starts DownloadService. Robolectric only records started
 * services, so update builds the service from the captured intent and runs its start command. On
 * success the mock server serves a three-byte body, the notification shows full progress, and then
 * an installer intent for the downloaded file is started. A 404 and an empty URL each end in a
 * toast, and no activity is started.
 */
package com.telvovik.zlgeros.module;

import static android.content.Intent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.telvovik.zlgeros.update.DownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

public class UpdateModuleTest extends PageHost {
    /**
     * Each test gets its own server and shuts it down at the end.
     */
    private final MockWebServer server = new MockWebServer();

    /** The page calls uptateApp; Android runs the service it starts. */
    private void update(String url) {
        keepExternalStorage();
        onPage(new UpdateModule()).uptateApp(url);
        // Runs the main looper's queued work before the started service is read.
        looper.idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        // Building the service with the captured intent and calling startCommand runs the download
        // the module asked for.
        Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
    }

    private Bundle notification() {
        // Reads the extras of the first notification the shadow NotificationManager holds, so
        // progress and title can be checked.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0).extras;
    }

    @Test
    public void theDownloadShowsProgressAndOpensTheInstaller() throws Exception {
        server.enqueue(new MockResponse().setBody("apk"));
        update(server.url("/").toString());
        // The download runs off the main thread; polls for up to 500 × 10 ms = 5 s until it posts
        // work to the main looper.
        for (int i = 0; i < 500 && looper.isIdle(); i++) {
            Thread.sleep(10);
        }
        looper.runOneTask(); // the download's first report
        // With only the three bytes of "apk" to fetch, the first report already carries progress
        // 100.
        assertEquals(100, notification().getInt(Notification.EXTRA_PROGRESS));

        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The URI names the FileProvider authority and the update.apk file under download.
        assertEquals("content://com.telvovik.zlgeros.fileprovider/download/update.apk", install.getDataString());
        // NEW_TASK is needed to start an activity from a non-activity context; the read grant lets
        // the installer open the content URI.
        assertEquals(FLAG_ACTIVITY_NEW_TASK | FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());
        assertEquals("下载成功", notification().getString(Notification.EXTRA_TITLE));
        server.shutdown();
    }

    @Test
    public void aFailedDownloadShowsAToast() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        update(server.url("/").toString());
        idleUntil(() -> ShadowToast.shownToastCount() == 1);
        // An empty URL also fails, giving the second toast.
        update("");
        idleUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        // Neither failure starts the installer.
        assertNull(shadowOf(app).getNextStartedActivity());
        server.shutdown();
    }
}
