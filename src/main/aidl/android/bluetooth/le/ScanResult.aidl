package android.bluetooth.le;

parcelable ScanResult;
