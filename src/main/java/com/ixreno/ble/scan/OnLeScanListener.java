/*
 * Each advertisement arrives as one LeScanResult, and a failure arrives as an error code.
 */
package com.ixreno.ble.scan;

/** Receives the scan that {@link LeScanner#startScan} runs. */
public interface OnLeScanListener {
    void onScanStart();

    void onLeScan(LeScanResult scanResult);

    void onScanStop();

    void onScanFailed(int errorCode);
}
