package com.telvovik.zlgeros.module;

import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.Collections;

public class PermissionModuleTest extends PageHost {
    private static final String LOCATION = "android.permission.ACCESS_COARSE_LOCATION";

    @Test
    public void requestsAreAnsweredWhenThePageActivityGetsTheResult() throws Exception {
        PermissionModule module = onPage(new PermissionModule());
        Activity activity = (Activity) module.mWXSDKInstance.getContext();
        module.checkPermission(LOCATION, this);
        assertEquals(Collections.singletonMap("hasPermission", false), next());
        module.checkAndRequestPermission(LOCATION, this);
        answer(activity, PERMISSION_DENIED);
        assertEquals(false, next());

        module.requestPermission(LOCATION, this);
        shadowOf(app).grantPermissions(LOCATION);
        answer(activity, PERMISSION_GRANTED);
        assertEquals(true, next());
        module.checkPermission(LOCATION, this);
        assertEquals(Collections.singletonMap("hasPermission", true), next());
        module.checkAndRequestPermission(LOCATION, this); // answered at once, nothing asked
        assertEquals(true, next());

        // a context that cannot ask is rejected
        module.mWXSDKInstance = new WXSDKInstance(app);
        module.requestPermission(LOCATION, this);
        assertEquals(false, next());
    }

    private static void answer(Activity activity, int result) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(LOCATION, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }
}
