/*
 * Checks that NetworkModule reports each connectivity change to the page's callback, which is the
 * test itself through PageHost. Each step sets the active network, sends a connectivity broadcast
 * and expects one status map. Reports stop once the activity is destroyed.
 */
package com.telvovik.zlgeros.module;

import static android.net.ConnectivityManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;

public class NetworkModuleTest extends PageHost {
    @Test
    public void eachChangeIsReportedUntilThePageIsDestroyed() throws Exception {
        onPage(new NetworkModule());
        activity.pause().stop().destroy(); // no callback was set: nothing to release
        NetworkModule module = onPage(new NetworkModule());
        module.setNetworkMonitorCallback(this);
        NetworkInfo[] infos = {
                ShadowNetworkInfo.newInstance(null, TYPE_WIFI, 0, true, true),
                ShadowNetworkInfo.newInstance(null, TYPE_MOBILE, 0, true, true),
                ShadowNetworkInfo.newInstance(null, TYPE_WIFI, 0, false, false),
                null};
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // Connected Wi-Fi gives 2, connected mobile 1, a disconnected network 0 and no network -1.
        int[] statuses = {2, 1, 0, -1};
        for (int i = 0; i < infos.length; i++) {
            shadowOf(manager).setActiveNetworkInfo(infos[i]);
            broadcast();
            assertEquals(Collections.singletonMap("status", statuses[i]), next());
        }
        activity.pause().stop().destroy();
        broadcast();
        // After destroy the broadcast must produce no callback.
        assertTrue(results.isEmpty());
    }

    private void broadcast() {
        app.sendBroadcast(new Intent(CONNECTIVITY_ACTION));
        // Idling lets the receiver run on the main looper before the result is polled.
        looper.idle();
    }
}
