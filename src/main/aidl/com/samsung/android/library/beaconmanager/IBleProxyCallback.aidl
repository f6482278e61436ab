package com.samsung.android.library.beaconmanager;

import android.bluetooth.le.ScanResult;

interface IBleProxyCallback {
    void onScanResultCallback(in ScanResult scanResult);
}
