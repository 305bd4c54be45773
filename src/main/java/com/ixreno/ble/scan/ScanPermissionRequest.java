/*
 * Stores where a permission request came from, an Activity or a Fragment, so the same request can
 * be made again after the rationale. Each public constructor leaves the other one null.
 */
package com.ixreno.ble.scan;

import android.app.Activity;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

/** A permission request to make again, after the rationale was shown, with the same permissions and code. */
public class ScanPermissionRequest {
    private final Activity activity;
    private final Fragment fragment;
    private final String[] permissions;
    private final int requestCode;

    public ScanPermissionRequest(Activity activity, String[] permissions, int requestCode) {
        this(activity, null, permissions, requestCode);
    }

    public ScanPermissionRequest(Fragment fragment, String[] permissions, int requestCode) {
        this(null, fragment, permissions, requestCode);
    }

    private ScanPermissionRequest(Activity activity, Fragment fragment, String[] permissions, int requestCode) {
        this.activity = activity;
        this.fragment = fragment;
        this.permissions = permissions;
        this.requestCode = requestCode;
    }

    /**
     * A fragment's own requestPermissions sends the result to that fragment; otherwise
     * ActivityCompat asks through the activity. The same request code lets the result be matched.
     */
    public void proceed() {
        if (fragment != null) {
            fragment.requestPermissions(permissions, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }
}
