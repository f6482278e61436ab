package com.samsung.android.library.beaconmanager;

import com.samsung.android.library.beaconmanager.IBleProxyCallback;
import com.samsung.android.library.beaconmanager.IBleProxyTvCallback;

interface IBleProxyService {
    void registerTvCallback(IBleProxyTvCallback callback, int option);
    void unregisterTvCallback(IBleProxyTvCallback callback);
    void registerScanCallback(IBleProxyCallback callback, String packageName, String filter, String mask);
    void unregisterScanCallback(IBleProxyCallback callback);
    int getBeaconManagerVersion();
}
