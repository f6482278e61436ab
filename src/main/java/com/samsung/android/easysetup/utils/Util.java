/*
 * Static helpers for a device-setup app: hex-encoding bytes, choosing a display name for the
 * device, intents and broadcasts that show or hide remote-control screens, survey logging,
 * installed-package checks, and a notification effect that plays a sound or vibrates and then
 * wakes the screen. Most helpers are stateless. Only two static fields are shared: the wake lock,
 * which activityEffect holds just for the moment it runs, and a survey-mode flag that
 * sendBroadCastforLogging reads once per process.
 */
package com.samsung.android.easysetup.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import com.samsung.android.easysetup.appmanager.AppInfo;
import com.samsung.android.feature.FloatingFeature;

public class Util {
    private static final String TAG = "Util";

    public static int DISABLED = 0;
    public static int ENABLED = 1;

    private static PowerManager.WakeLock screenWakeLock;
    /**
     * Cached survey-mode flag: -1 means not read yet, 1 enabled, 0 disabled; once set it is never
     * read again.
     */
    private static int mLogFloatingFeature = -1;

    /**
     * Returns two lowercase hex digits per byte, high nibble first, or null for a null array; an
     * empty array gives an empty string.
     */
    public static String byteToString(byte[] bArray) {
        if (bArray == null) {
            return null;
        }
        StringBuilder buf = new StringBuilder(bArray.length * 2);
        for (byte b: bArray) {
            // Masking before the shift drops the sign extension from byte-to-int promotion: byte
            // -89 (0xA7) gives 0xA0 >> 4 = 10, so 'a', then 0x07 gives '7', producing "a7".
            buf.append("0123456789abcdef".charAt((b&0xF0) >> 4));
            buf.append("0123456789abcdef".charAt(b&0x0F));
        }
        return buf.toString();
    }

    /**
     * Tries the user-set name in system settings, then the same key in global settings, then the
     * hardware model, then a fixed label, and returns the first non-null one.
     */
    public static String getDeviceName(Context context) {
        String deviceName = null;
        deviceName = Settings.System.getString(context.getContentResolver(), "device_name");
        if (deviceName == null) {
            deviceName = Settings.Global.getString(context.getContentResolver(), "device_name");
        }
        if (deviceName == null) {
            if (Build.MODEL != null) {
                deviceName = Build.MODEL;
            } else {
                deviceName = "Samsung Mobile";
            }
        }
        return deviceName;
    }

    /**
     * Launches the IR remote activity only when FeatureUtil reports IR support; passing false adds
     * the "hide" extra, while true launches it without that extra.
     */
    public static void showIRRemoteController(Context ctx, boolean showHideoption) {
        DLog.i(TAG, "showIRRemoteController ", "hide:" + showHideoption);

        try {
            if (FeatureUtil.isSupportIr(ctx)) {
                Intent intent = new Intent();
                intent.setAction("com.samsung.android.quickconnect.IRcontoller");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.putExtra("view", "SUB");
                if (!showHideoption) {
                    intent.putExtra("hide", "hide");
                }
                ctx.startActivity(intent);
            }
        } catch(ActivityNotFoundException  e) {
            DLog.e(TAG,"showRemoteController ","ActivityNotFoundException "+e);
        }
    }

   /**
    * Sends the same action with CLEAR_TOP so a running instance of the target gets the request;
    * true asks for "viewclose", false for a full "close".
    */
   public static void removeIRRemoteController(Context ctx , boolean onlyViewClose) {
        DLog.i(TAG, "removeIRRemoteController ", "viewclose:" + onlyViewClose);
        try {
            if (FeatureUtil.isSupportIr(ctx)) {
                Intent intent = new Intent();
                intent.setAction("com.samsung.android.quickconnect.IRcontoller");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (onlyViewClose) {
                    intent.putExtra("viewclose", "viewclose");
                } else {
                    intent.putExtra("close", "close");
                }
                ctx.startActivity(intent);
            }
        } catch(ActivityNotFoundException  e) {
            DLog.e(TAG,"showRemoteController ","ActivityNotFoundException "+e);
        }
    }

    /**
     * Asks the TV-control component, by broadcast, to show its controller for the given Bluetooth
     * address and name; nothing is sent when FeatureUtil reports the feature as unsupported.
     */
    public static void showControlTV(Context ctx, String btmac, String name, boolean need_DBcheck) {
        DLog.s(TAG, "showControlTV ", "btmac:" + btmac + ", " + need_DBcheck);

        try {
            if (FeatureUtil.isControlTVSupported(ctx)) {
                Intent intent = new Intent();
                intent.setAction("com.samsung.android.controltv.SHOW_CONTROLLER");
                intent.putExtra("BT_MAC", btmac);
                intent.putExtra("NAME", name);
                intent.putExtra("DB_CHECK", need_DBcheck);

                ctx.sendBroadcast(intent);
            }
        } catch(ActivityNotFoundException  e) {
            DLog.e(TAG, "showControlTV ", "ActivityNotFoundException "+e);
        }
    }

    /**
     * Counterpart of showControlTV: broadcasts the hide action for the same Bluetooth address,
     * under the same feature check.
     */
    public static void removeControlTV(Context ctx, String btmac) {
        DLog.s(TAG, "removeControlTV ", "btmac:" + btmac);

        try {
            if (FeatureUtil.isControlTVSupported(ctx)) {
                Intent intent = new Intent();
                intent.setAction("com.samsung.android.controltv.HIDE_CONTROLLER");
                intent.putExtra("BT_MAC", btmac);

                ctx.sendBroadcast(intent);
            }
        } catch(ActivityNotFoundException  e) {
            DLog.e(TAG, "removeControlTV ", "ActivityNotFoundException "+e);
        }
    }

    /**
     * A null context or a missing power service gives false instead of an exception.
     */
    public static boolean isScreenOn(Context context) {
        if (context != null){
            android.os.PowerManager pm =(android.os.PowerManager)context.getSystemService(Context.POWER_SERVICE);
            if (pm != null){
                return pm.isInteractive();
            }
        }
        return false;
    }

    public static void sendBroadCastforLogging(Context context, String feature, String extra){
        // The flag comes from the floating-feature store on the first call only, so a later change
        // is not seen until the process restarts.
        if (mLogFloatingFeature == -1) {
            mLogFloatingFeature = FloatingFeature.getInstance().getEnableStatus("SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE") == true ? 1 : 0;
        }

        if (mLogFloatingFeature == 0) {
            DLog.d(TAG, "sendBroadCastforLogging", "SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE is false");
            return;
        }

        if (context == null) {
            DLog.e(TAG, "sendBroadCastforLogging", "context is null");
            return;
        }

        // Defaults to 30, so a failed package lookup takes the newer path and the feature and
        // extra pass through unchanged.
        int verSion = 30;
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if(pi != null) {
            verSion = pi.versionCode;
        }

        ContentValues cv = new ContentValues();

        // Below version 30 only three events are kept, each renamed to feature "CONN". For
        // example, version 25 with "TVSU" / "TV OOBE Setup accepted" is sent as "CONN" / "TV OOBE
        // popup_OK". Any other feature or extra returns without sending anything.
        if (verSion >= 30) {
            cv.put("app_id", "com.samsung.android.beaconmanager");
        } else {
            cv.put("app_id", "com.samsung.android.sconnect");

            if ("TVSU".equals(feature)) {
                feature = "CONN";
                if ("TV OOBE Setup accepted".equals(extra)) {
                    extra = "TV OOBE popup_OK";
                } else if ("TV OOBE Setup rejected".equals(extra)) {
                    extra = "TV OOBE popup_CANCEL";
                } else {
                    return;
                }
            } else if ("TVRG".equals(feature)) {
                feature = "CONN";
                if ("Register TV".equals(extra)) {
                    extra = "Quick Connect_RegisterTV";
                } else {
                    return;
                }
            } else {
                return;
            }
        }

        cv.put("feature", feature);
        if (extra != null) {
            cv.put("extra", extra);
        }

        DLog.d(TAG, "sendBroadCastforLogging", "verSion: " + verSion + "  feature: " + feature + "  extra: " + extra);

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.samsung.android.providers.context.log.action.USE_APP_FEATURE_SURVEY");
        broadcastIntent.putExtra("data", cv);
        // setPackage limits delivery to that one provider package.
        broadcastIntent.setPackage("com.samsung.android.providers.context");
        context.sendBroadcast(broadcastIntent);

    }

   public static boolean isAppInstalled(Context context, AppInfo appinfo) {
        return isAppInstalled(context, appinfo.mPackageName, appinfo.mVersionCode);
    }

   /**
    * Returns false only when the package manager cannot find the package. An installed package
    * whose version code is below the requested one is logged as a warning and still gives true.
    */
   public static boolean isAppInstalled(Context context, String packageName, int version) {
        int verCode;
        boolean installed = true;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES);
            verCode = packageInfo.versionCode;
            if (verCode >= version) {
                return installed;
            }
            DLog.w(TAG, "isAppInstalled", " installed -  But version  " + verCode + ">=" + version);
        } catch (PackageManager.NameNotFoundException e) {
            DLog.w(TAG, "isAppInstalled", "Not installed - " + packageName);
            return false;
        }
        DLog.i(TAG, "isAppInstalled", "Installed - " + packageName);
        return installed;
    }

    /**
     * Gives feedback by ringer mode: normal plays the default notification sound, vibrate does one
     * short vibration, and silent does neither. In every mode it then asks for the screen to turn
     * on.
     */
    public static void activityEffect(Context mContext) {
        AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }
        try {
            int bellMode = audioManager.getRingerMode();
            if (bellMode == AudioManager.RINGER_MODE_NORMAL) {
                Uri ringtoneUri = null;
                ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(mContext.getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
                Ringtone ringtone = RingtoneManager.getRingtone(mContext.getApplicationContext(), ringtoneUri);
                if (ringtone != null) {
                    ringtone.play();
                }
            } else if (bellMode == AudioManager.RINGER_MODE_VIBRATE) {
                Vibrator vibe = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibe != null) {
                    DLog.i(TAG, "activityEffect", "vibrate");
                    // The pattern {0, 50} waits 0 ms and then vibrates for 50 ms, and repeat index
                    // -1 plays it once.
                    vibe.vibrate(new long[] {0, 50}, -1, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                }
            }
        } catch(SecurityException e) {
            // A SecurityException from the sound or vibration path is only printed, so the
            // screen-on steps below still run.
            e.printStackTrace();
        }

        // The cast requires mContext to be an Activity; any other Context throws
        // ClassCastException here, after the sound or vibration has already happened.
        Window window = ((Activity)mContext).getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        // Briefly grab a wake lock so the screen turns on
        acquireWakeLock(mContext);
        releaseWakeLock();
    }

    /**
     * Makes a new lock on each call and overwrites the static field. ACQUIRE_CAUSES_WAKEUP makes
     * acquire turn the screen on instead of only keeping it on.
     */
    private static void acquireWakeLock(Context context) {
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        screenWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, context.getClass().getName());
        if (screenWakeLock != null) {
            screenWakeLock.acquire();
        }
    }

    private static void releaseWakeLock() {
        if (screenWakeLock != null) {
            screenWakeLock.release();
            screenWakeLock = null;
        }
    }

    public static String KEY_SCANNING_STATE = "nearby_scanning_enabled";
}
