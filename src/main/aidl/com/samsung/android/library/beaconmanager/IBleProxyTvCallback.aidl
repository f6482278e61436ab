package com.samsung.android.library.beaconmanager;

import com.samsung.android.library.beaconmanager.Tv;

interface IBleProxyTvCallback {
    void onScanRegisteredTv(in Tv tv);
}
