/*
 * Drives PermissionModule on a page that PageHost hosts; the test itself is passed as the
 * callback, and next() reads each answer. A check first reports location as not held. A
 * check-and-request then opens a location request, and a second request made meanwhile is answered
 * false at once. The answer helper plays the user denying it, then granting a later one. Finally
 * the module is attached to an instance built on the application, and its request is answered
 * false.
 */
package com.telvovik.zlgeros.module;

import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

import org.junit.Test;

import java.util.Collections;

public class PermissionModuleTest extends PageHost {
    private static final String LOCATION = "android.permission.ACCESS_COARSE_LOCATION";

    @Test
    public void requestsAreAnsweredWhenThePageActivityGetsTheResult() throws Exception {
        PermissionModule module = onPage(new PermissionModule());
        module.checkPermission(LOCATION, this);
        // Nothing is granted yet, so the check answers a one-entry map rather than a bare boolean.
        assertEquals(Collections.singletonMap("hasPermission", false), next());
        // Opens a location request that stays pending until answer delivers a result for it.
        module.checkAndRequestPermission(LOCATION, this);
        // Android cancels a request made while another is open: it is not granted
        module.requestPermission("android.permission.READ_CALENDAR", this);
        // The calendar request is answered here, while the location request is still open.
        assertEquals(false, next());
        answer(PERMISSION_DENIED);
        assertEquals(false, next());

        module.requestPermission(LOCATION, this);
        // Grants the permission in Robolectric's shadow application before the result arrives, so
        // the later checks see it held.
        shadowOf(app).grantPermissions(LOCATION);
        answer(PERMISSION_GRANTED);
        assertEquals(true, next());
        module.checkPermission(LOCATION, this);
        assertEquals(Collections.singletonMap("hasPermission", true), next());
        // The permission is now held, so the answer is true.
        module.checkAndRequestPermission(LOCATION, this); // answered at once, nothing asked
        assertEquals(true, next());

        // a context that cannot ask is rejected
        new WXSDKInstance(app).addModule(module);
        module.requestPermission(LOCATION, this);
        assertEquals(false, next());
    }

    /** The user answers the open request: Android hands the activity the request's result. */
    private void answer(int result) {
        // An answer already queued here would mean the request was settled before the user
        // answered.
        assertTrue(results.isEmpty());
        // The open request was started for a result on the page activity; its intent carries the
        // requested names, which must be location alone.
        Intent request = shadowOf(activity.get()).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{LOCATION}, names);
        // Hands the activity a result that carries the names with one result code per name, in the
        // same order.
        shadowOf(activity.get()).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }
}
