package com.samsung.android.easysetup.esmanager.util;

import android.os.SystemProperties;

public class Configuration {
	public static final boolean USE_EKE = true;
	/**
	 * True whenever the system property ro.product_ship is anything other than 1 (a ship build).
	 */
	public static final boolean DEBUG = SystemProperties.getInt("ro.product_ship", 0)!=1;
}
