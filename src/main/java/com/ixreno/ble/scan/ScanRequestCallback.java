/*
 * Splits a scan request's result by cause, so a caller can ask for Bluetooth, location services or
 * a permission, or start scanning from onReady.
 */
package com.ixreno.ble.scan;

/** The outcome of {@link LeScanner#requestScan}: exactly one of these is called. */
public interface ScanRequestCallback {
    /** Permissions granted and Bluetooth (and, below S, location) on: scanning may start. */
    void onReady();

    void onBluetoothDisabled();

    void onLocationServiceDisabled();

    /** Denied, and a rationale is due; {@link ScanPermissionRequest#proceed()} asks again. */
    void shouldShowPermissionRationale(ScanPermissionRequest request);

    /** Denied for good: only the app's settings can grant it now. */
    void onPermissionDenied();
}
