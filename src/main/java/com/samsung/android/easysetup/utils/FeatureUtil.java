/*
 * Answers device and feature questions from system properties, installed packages and system
 * services. Most checks cache their answer in a static int, where -1 means not yet computed, 1
 * true and 0 false. Each of these is worked out once per process, so later package installs or
 * removals go unseen until restart. isRegisterNeeded builds on isWithTvSupport and the connect
 * package checks.
 */
package com.samsung.android.easysetup.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.ConsumerIrManager;
import android.os.SystemProperties;

public class FeatureUtil {

	private static int mIsCHNDevice = -1;
	public static final int VERSION_CODE_20 = 20;

	public static boolean isCHNDevice() {
		boolean result = false;
		if(mIsCHNDevice == -1) {
			String country_code = SystemProperties.get("ro.csc.country_code");
			// A case-insensitive match on the CSC country code. Any other value, including a
			// missing property, is cached as 0.
			if("CHINA".equalsIgnoreCase(country_code))
				mIsCHNDevice = 1;
			else
				mIsCHNDevice = 0;
		}
		if(mIsCHNDevice == 1) result = true;
		return result;
	}

	public static boolean isSupportIr(Context context) {
		boolean support = false;
		if(context == null)
			support = false;
		else {
			// A null context gives false. Otherwise the consumer IR service is asked on every
			// call, with no caching.
			ConsumerIrManager mCIR = (ConsumerIrManager) context.getSystemService(Context.CONSUMER_IR_SERVICE);
			support = mCIR.hasIrEmitter();
		}
		return support;
	}

    private static int mIsTablet = -1;
    public static boolean isTablet(Context context) {
        boolean result = false;

        if (context != null) {
                // The cache is filled only when a non-null context is passed, even though the
                // property read does not use the context. A null context always returns false.
                if (mIsTablet == -1) {
                    String devicetype = SystemProperties.get("ro.build.characteristics");
                    if (null != devicetype && devicetype.contains("tablet")) {
                        mIsTablet =  1;
                    } else {
                        mIsTablet =  0;
                    }
                }


                if (mIsTablet == 1) {
                    result = true;
                } else {
                        result = false;
                }
        }

        return result;
    }

    private static int mIsRegisterTVNeeded = -1;

    public static boolean isRegisterNeeded(Context context) {
        boolean result = false;

        if (context != null) {
            if (mIsRegisterTVNeeded == -1) {
                // True when the with-TV package is a system app or either of the two connect
                // packages is installed.
                if (isWithTvSupport(context) || Util.isAppInstalled(context,"com.samsung.android.qconnect",0) || Util.isAppInstalled(context,"com.samsung.android.sconnect",0)) {
                    mIsRegisterTVNeeded = 1;
                } else {
                    mIsRegisterTVNeeded   = 0;
                }
        }

        if (mIsRegisterTVNeeded == 1) {
            result = true;
        } else {
            result = false;
        }
    }
    return result;
    }

    private static int mIsWithTvSupport = -1;

    public static boolean isWithTvSupport(Context context) {
        boolean result = false;
        if (mIsWithTvSupport == -1) {
            try {
                // The first call needs a non-null context, because the package manager comes from
                // it.
                PackageManager pm = context.getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo("com.samsung.android.app.withtv", 0);
                // FLAG_SYSTEM is bit 0 (value 1), so the masked result equals 1 exactly when the
                // package is a system app.
                if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                     mIsWithTvSupport =  1;
                 } else {
                     mIsWithTvSupport =  0;
                }
            } catch (PackageManager.NameNotFoundException e) {
                mIsWithTvSupport = 0;
            }
        }

        if (mIsWithTvSupport == 1) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    public static boolean isQCSupport(Context ctx) {
        // Unlike isRegisterNeeded, this checks the packages again on every call.
        return (Util.isAppInstalled(ctx,"com.samsung.android.qconnect",0) || Util.isAppInstalled(ctx,"com.samsung.android.sconnect",0));
    }

    public static boolean isControlTVSupported(Context context) {
        return Util.isAppInstalled(context, "com.samsung.android.controltv", 0);
    }
}
