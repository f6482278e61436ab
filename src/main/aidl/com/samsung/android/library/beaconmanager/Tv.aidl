package com.samsung.android.library.beaconmanager;

parcelable Tv;
