/*
 * Holds one TV's name, addresses, AP and allowed services, and carries them between components as
 * a Parcelable. writeToParcel and CREATOR must agree field for field: the eight strings go in
 * constructor order, then the service flags, then the device type, and createFromParcel reads them
 * back in that order through the ten-argument constructor.
 */
package com.samsung.android.library.beaconmanager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A TV as registration and the beacon service know it: its model name, its addresses, the AP it
 * is on, and the services it allows as a set of flags (1 to 128).
 */
public class Tv implements Parcelable {
    private String mModelName;
    private String mBtMac;
    private String mBleMac;
    private String mP2pMac;
    private String mWifiMac;
    private String mEthMac;
    private String mApSsid;
    private String mApBssid;
    /**
     * A bit set with one bit per service; after construction it only grows, through
     * setSupportedService.
     */
    private int mSupportedService;
    /**
     * 1 is a TV, as in the setup prompt's device types.
     */
    private int mDeviceType;

    /**
     * Leaves every string null and both ints zero.
     */
    public Tv() {
    }

    public Tv(String modelName, String btMac, String bleMac, String p2pMac, String wifiMac, String ethMac,
              String apSsid, String apBssid, int supportedService, int deviceType) {
        mModelName = modelName;
        mBtMac = btMac;
        mBleMac = bleMac;
        mP2pMac = p2pMac;
        mWifiMac = wifiMac;
        mEthMac = ethMac;
        mApSsid = apSsid;
        mApBssid = apBssid;
        mSupportedService = supportedService;
        mDeviceType = deviceType;
    }

    public String getModelName() { return mModelName; }
    public void setModelName(String modelName) { mModelName = modelName; }
    public String getBtMac() { return mBtMac; }
    public void setBtMac(String btMac) { mBtMac = btMac; }
    public String getBleMac() { return mBleMac; }
    public void setBleMac(String bleMac) { mBleMac = bleMac; }
    public String getP2pMac() { return mP2pMac; }
    public void setP2pMac(String p2pMac) { mP2pMac = p2pMac; }
    public String getWifiMac() { return mWifiMac; }
    public void setWifiMac(String wifiMac) { mWifiMac = wifiMac; }
    public String getEthMac() { return mEthMac; }
    public void setEthMac(String ethMac) { mEthMac = ethMac; }
    public String getApSsid() { return mApSsid; }
    public void setApSsid(String apSsid) { mApSsid = apSsid; }
    public String getApBssid() { return mApBssid; }
    public void setApBssid(String apBssid) { mApBssid = apBssid; }

    /**
     * Adds one service flag to those already held.
     */
    public void setSupportedService(int flag) {
        // OR-ing means no flag can be cleared here: setting 1 then 4 leaves 5, and setting 4 again
        // changes nothing.
        mSupportedService |= flag;
    }

    public int getSupportedService() {
        return mSupportedService;
    }

    public boolean isSupportedService(int flag) {
        // True only if every bit of flag is held: with 5 held, 4 and 5 are true but 6 is false,
        // and a flag of 0 is always true.
        return (mSupportedService & flag) == flag;
    }

    @Override
    public String toString() {
        // The addresses other than the Bluetooth one, the AP and the device type are left out.
        return "Tv[" + mModelName + ", " + mBtMac + ", services " + mSupportedService + "]";
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mModelName);
        dest.writeString(mBtMac);
        dest.writeString(mBleMac);
        dest.writeString(mP2pMac);
        dest.writeString(mWifiMac);
        dest.writeString(mEthMac);
        dest.writeString(mApSsid);
        dest.writeString(mApBssid);
        dest.writeInt(mSupportedService);
        dest.writeInt(mDeviceType);
    }

    public static final Creator<Tv> CREATOR = new Creator<Tv>() {
        @Override
        public Tv createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads happen in the order
            // writeToParcel wrote them; a new field has to be added here, there and to the
            // constructor in step.
            return new Tv(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), in.readInt(), in.readInt());
        }

        @Override
        public Tv[] newArray(int size) {
            return new Tv[size];
        }
    };
}
