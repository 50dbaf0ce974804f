// Stand-in for the Eros framework (not served): checks permissions and asks Android for them from
// a page activity, which hands the answer back through onRequestPermissionsResult.
package com.eros.framework.manager.impl;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionManager {
    private final Map<Integer, PermissionListener> mListeners = new HashMap<>();
    private int mNextRequestCode = 1;

    public boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (PermissionChecker.checkSelfPermission(context, permission) != PermissionChecker.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only an activity can ask; any other context is rejected at once.
     */
    public void requestPermissions(Context context, PermissionListener listener, String... permissions) {
        if (!(context instanceof Activity)) {
            listener.onPermissionRequestRejected();
            return;
        }
        int requestCode = mNextRequestCode++;
        mListeners.put(requestCode, listener);
        ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
    }

    /**
     * An answer with no permissions is a request that Android cancelled (one was still open).
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionListener listener = mListeners.remove(requestCode);
        if (listener == null) {
            return;
        }
        if (permissions.length == 0) {
            listener.onPermissionRequestRejected();
            return;
        }
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        if (denied.isEmpty()) {
            listener.onPermissionsGranted(granted);
        } else {
            listener.onPermissionsDenied(denied);
        }
    }

    public interface PermissionListener {
        void onPermissionsGranted(List<String> permissions);

        void onPermissionsDenied(List<String> permissions);

        void onPermissionRequestRejected();
    }
}
