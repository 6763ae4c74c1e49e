package com.lorvivel.devicedata;

/**
 * Told when a Bluetooth scan round has ended.
 */
public interface ScanListener {
    void onScanFinished();
}
