/*
 * Wraps android.util.Log so that each message is written as class.method - message under one
 * shared tag. setTagVer can rewrite that tag to include the app version. s() leaves out its
 * message text when the privacy flag is false.
 */
package com.samsung.android.easysetup.utils;

import android.os.SystemProperties;
import android.util.Log;

public class DLog {

	public static final void initilize() {
	}

	/**
	 * Replaced by setTagVer. Every method reads it at call time, so logs written afterwards carry
	 * the new tag.
	 */
	private static String TAG = "EasySetup";
	private static final String _TAG = "EasySetup";
	/**
	 * Both flags are true unless the system property ro.product_ship is 1 (a ship build).
	 */
	public static boolean DEBUG = (SystemProperties.getInt("ro.product_ship", 0) != 1);
	private static boolean PRINT_PRIVACY_LOG = (SystemProperties.getInt("ro.product_ship", 0) != 1);

    public static final void setTagVer(int code, String versionName) {
        // For example, code 20 and versionName 1.2 give EasySetup[1.2][20] with a trailing space.
        TAG = _TAG + "["+versionName+"]"+"["+code + "] ";
    }

    public static final void v(String cname, String fname, String msg) {
        Log.v(TAG, cname+"." + fname + " - " + msg);
    }

    /**
     * For sensitive values. The ($) marker is always written, but msg is appended only when
     * PRINT_PRIVACY_LOG is true.
     */
    public static final void s(String cname, String fname, String msg) {
        if(PRINT_PRIVACY_LOG) {
            Log.d(TAG, cname+"." + fname + " - ($)" + msg);
        }else {
            Log.d(TAG, cname+"." + fname + " - ($)");
        }
    }

    public static final void d(String cname, String fname, String msg) {
        Log.d(TAG, cname+"." + fname + " - " + msg);
    }

	/**
	 * Logs at info level, the same as i.
	 */
	public static final void f(String cname, String fname, String msg) {
		Log.i(TAG, cname+"." + fname + " - " + msg);
	}

	public static final void i(String cname, String fname, String msg) {
		Log.i(TAG, cname+"." + fname + " - " + msg);
	}

	public static final void w(String cname, String fname, String msg) {
		Log.w(TAG, cname+"." + fname + " - " + msg);
	}

	public static final void w(String cname, String fname, String msg, Throwable tr) {
		Log.w(TAG, cname+"." + fname + " - " + msg, tr);
	}

	public static final void e(String cname, String fname, String msg) {
		Log.e(TAG, cname+"." + fname + " - " + msg);
	}
	public static final void e(String cname, String fname, String msg, Throwable tr) {
		Log.e(TAG, cname+"."+fname+" - "+msg, tr);
	}
}
