/*
 * Holds fixed values used across the app manager, plus two prebuilt AppInfo records and one shared
 * map. APPINSTALL and WEARABLE are service ids, and the IDX constants name positions within two
 * kinds of advertised data. PACKAGE_NAME_WEARABLE_MANAGER is a package prefix that GearFoundDialog
 * extends with "." and a manager name. AppList starts empty, and makeAppList adds mWearableInfo
 * under the WEARABLE key. mWearableInfo is built with the eight-argument AppInfo constructor,
 * which parses its version string "1" into mVersionCode 1.
 */
package com.samsung.android.easysetup.appmanager;

import java.util.HashMap;

public class AppConst {

    // The service id for the service advertised
    public final static int        APPINSTALL                                  = 2;
    public final static int        WEARABLE                                    = 1;
    public final static int        WEARABLE_RSSI_THRESHOLD                     = -50;

    // Gear manager related value
    public final static String     PACKAGE_NAME_GEAR_MANAGER                   = "com.samsung.android.app.watchmanager";
    public final static String     PACKAGE_NAME_WINGTIP_MANAGER                = "com.samsung.android.wms";
    public final static String     PACKAGE_NAME_WEARABLE_MANAGER               = "com.samsung.android";
    /**
     * Holds the same string as WEARABLE_PACKAGE_NAME. GearFoundDialog reads this one to look up
     * the installer's version code.
     */
    public final static String     PACKAGE_NAME_WEARABLE_INSTALLER             = "com.samsung.android.app.watchmanagerstub";

    public final static String     WEARABLE_PACKAGE_NAME                       = "com.samsung.android.app.watchmanagerstub";
    public final static int        WEARABLE_VALUE_VERSION                      = 1;
    public final static int        WEARABLE_VALUE_SERVICE                      = 2;
    public final static int        WEARABLE_PURPOSE_SETUP                      = 1;
    public final static int        WEARABLE_IDX_SERVICE_ID                     = 1;
    public final static int        WEARABLE_IDX_VER                            = 0;
    public final static int        WEARABLE_IDX_DEVICE_TYPE                    = 3;
    public final static int        WEARABLE_IDX_PURPOSE                        = 5;
    public final static int        WEARABLE_IDX_PACKAGENAME                    = 6;
    public final static int        APPINSTALL_VALUE_SCAN_TYPE_LCD_ONOFF        = 1;
    public final static int        APPINSTALL_VALUE_SCAN_TYPE_LCD_ON           = 2;

    public final static int        APPINSTALL_IDX_VER                          = 2;
    public final static int        APPINSTALL_IDX_PACKET_NUM                   = 3;
    public final static int        APPINSTALL_IDX_SCAN_TYPE_ACTION             = 4;
    /**
     * APPINSTALL_IDX_AUTH_INFO is 9 and APPINSTALL_IDX_SVC_DATA is 15. A field of
     * APPINSTALL_VALUE_AUTH_TYPE_BT_MAC_LENGTH (6) positions starting at 9 therefore ends just
     * before SVC_DATA, since 9 + 6 = 15.
     */
    public final static int        APPINSTALL_IDX_PKG_ID                       = 5;
    public final static int        APPINSTALL_IDX_PKG_VER                      = 6;
    public final static int        APPINSTALL_IDX_MARKET                       = 7;
    public final static int        APPINSTALL_IDX_AUTH_TYPE                    = 8;
    public final static int        APPINSTALL_IDX_AUTH_INFO                    = 9;
    public final static int        APPINSTALL_IDX_SVC_DATA                     = 15;

    public final static int        APPINSTALL_VALUE_MARKET_PLAY_STORE          = 1;
    public final static int        APPINSTALL_VALUE_MARKET_GALAXY_APPS         = 2;

    public final static String     APPINSTALL_LCD_OFF_MASK                     = "0001";
    public final static String     APPINSTALL_LCD_OFF_PATTEN                   = "0001";

    /**
     * The three auth type values 1, 2 and 4 each have a different single bit set.
     */
    public final static int        APPINSTALL_VALUE_AUTH_TYPE_RSSI             = 1;
    public final static int        APPINSTALL_VALUE_AUTH_TYPE_BT_MAC           = 2;
    public final static int        APPINSTALL_VALUE_AUTH_TYPE_SOUND            = 4;
    public final static int        APPINSTALL_VALUE_AUTH_TYPE_BT_MAC_LENGTH    = 6;

    public final static int        GEARNAME_IDX_DEVTYPE                        = 7;

    /**
     * Public, static and mutable, so every class in the process shares this one map.
     */
    public static HashMap<Integer, AppInfo>  AppList = new HashMap<Integer, AppInfo>();


    /*
     *  Wearable Manager info
     */
    public static final AppInfo   mWearableInfo = new AppInfo(WEARABLE_PACKAGE_NAME,
            "1",
            "010002000001",
            "FFFFFF0000FF",
            "LCD_ON",
            "RSSI",
            "com.samsung.android.app.watchmanager.setupwizard.SetupWizardWelcomeActivity",
            true);

    /**
     * Built with the two-argument constructor, so package name, LCD state and intent stay null.
     * AppInfo.equals can therefore match this record only through its pattern-and-mask branch.
     */
    public static final AppInfo   mAppInstallInfo = new AppInfo("420a01","FFFFFF");

    /**
     * WEARABLE is always the key, so calling this again replaces the same entry instead of adding
     * another. mAppInstallInfo is never put in the map here.
     */
    public static void makeAppList() {
       AppList.put(WEARABLE, mWearableInfo);
    }
}
