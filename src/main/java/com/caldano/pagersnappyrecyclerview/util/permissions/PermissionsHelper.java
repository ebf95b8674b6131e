/*
 * Maps each PermissionsMethod to a request code so that onRequestPermissionsResult can tell which
 * feature asked. The activity must forward its own permission callback there. Instances come only
 * from PermissionsHelperBuilder. The listener may be left unset, and results are then dropped.
 */
package com.caldano.pagersnappyrecyclerview.util.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Requests runtime permissions and routes the results to a listener,
 * together with the method (feature) that asked for them.
 */
public class PermissionsHelper {

    /**
     * Codes run from 300 up, one per PermissionsMethod constant; WALLPAPER, ordinal 0, maps to
     * 300.
     */
    private static final int REQUEST_BASE = 300;

    private final Activity activity;
    private final PermissionsListener listener;

    private PermissionsHelper(Activity activity, PermissionsListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Returns true when the permission is already granted, otherwise requests it.
     */
    public boolean requestPermissionIfNeeded(String permission, PermissionsMethod method) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
            return true;
        // A false return only means a request has been started; the answer arrives later through
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_BASE + method.ordinal());
        return false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int ordinal = requestCode - REQUEST_BASE;
        // Codes outside 300 to 300 + values().length - 1 belong to other requests and are ignored,
        // as is any result when no listener was set.
        if (listener == null || ordinal < 0 || ordinal >= PermissionsMethod.values().length)
            return;
        PermissionsMethod method = PermissionsMethod.values()[ordinal];
        // Android can deliver an empty grantResults array when the request is interrupted;
        // starting from false makes that count as denied, and otherwise every entry must be
        // granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults)
            granted &= result == PackageManager.PERMISSION_GRANTED;
        if (granted)
            listener.onPermissionsGranted(permissions, method);
        else
            listener.onPermissionsDenied(permissions, method);
    }

    public interface PermissionsListener {
        void onPermissionsGranted(String[] permissions, PermissionsMethod method);

        void onPermissionsDenied(String[] permissions, PermissionsMethod method);
    }

    public static class PermissionsHelperBuilder {
        private final Activity activity;
        private PermissionsListener listener;

        public PermissionsHelperBuilder(Activity activity) {
            this.activity = activity;
        }

        public PermissionsHelperBuilder setListener(PermissionsListener listener) {
            this.listener = listener;
            return this;
        }

        public PermissionsHelper build() {
            return new PermissionsHelper(activity, listener);
        }
    }
}
