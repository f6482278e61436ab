/*
 * Describes one app that can be matched from advertised data: its package, version, a pattern
 * string with its mask, the screen state it works in, an optional intent name and a stub flag.
 * Each of the three constructors fills a different set of fields, and the rest keep their
 * defaults. equals decides when two records count as the same app.
 */
package com.samsung.android.easysetup.appmanager;

public class AppInfo {
    public String  mPackageName = null;
    public int     mVersionCode = 0;
    /*
     * BLE packet pattern and the mask applied when matching it
     */
    public String  mBlePacketMask = null;
    public String  mBlePacketInfo = null;

    public String  mBleWorkingLcdState = null;
    public String  mIntent = null;
    public Boolean mIsStub = false;
    /**
     * No constructor sets this, so it stays true unless a caller changes it.
     */
    public Boolean mIsExistOnMarket = true;

    public AppInfo(String _patten, String _mask) {
        mBlePacketInfo = _patten;
        mBlePacketMask = _mask;
    }

    public AppInfo(String packageName, String pattern, String mask, String lcdState) {
        mPackageName = packageName;
        mBlePacketMask = mask;
        mBlePacketInfo = pattern;
        mBleWorkingLcdState = lcdState;
    }

    public AppInfo(String _packagename, String _versioncode, String _pattern, String _mask, String _lcds, String _authType, String _intent, boolean isStub) {
        mPackageName = _packagename;
        // Throws NumberFormatException for null or non-decimal text; for example "1" gives 1.
        mVersionCode = Integer.parseInt(_versioncode, 10);
        mBlePacketInfo = _pattern;
        mBlePacketMask = _mask;
        mBleWorkingLcdState = _lcds;

        // A null or empty intent leaves mIntent null.
        if (_intent != null && !_intent.isEmpty() && _intent.length() > 0) {
            mIntent = _intent;
        }
        mIsStub = isStub;
    }

    /**
     * Casts without a type check. Two records are equal through either of two branches. The first
     * needs package, mask, LCD state and pattern all non-null and equal, with intents compared
     * only when both are set. The second needs just equal non-null mask and pattern, so records
     * with different packages can still be equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean ret=false;
        AppInfo obj = (AppInfo)o;
        if(obj!=null){
            if( (mPackageName != null) && (mPackageName.equals(obj.mPackageName))
                    && (mBlePacketMask != null) && (mBlePacketMask.equals(obj.mBlePacketMask))
                    && (mBleWorkingLcdState != null) && (mBleWorkingLcdState.equals(obj.mBleWorkingLcdState))
                    && (mBlePacketInfo != null) && (mBlePacketInfo.equals(obj.mBlePacketInfo)) ){
                if ( (mIntent != null) && (obj.mIntent != null)){
                    if ( (mIntent.equals(obj.mIntent)) ){
                        ret = true;
                    }
                } else {
                    ret = true;
                }
            } else if( (mBlePacketMask != null) && (mBlePacketMask.equals(obj.mBlePacketMask))
                    && (mBlePacketInfo != null) && (mBlePacketInfo.equals(obj.mBlePacketInfo)) ){
                ret = true;
            }
        }

        return ret;
    }
}
