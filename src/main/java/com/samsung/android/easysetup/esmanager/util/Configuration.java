package com.samsung.android.easysetup.esmanager.util;

import android.os.SystemProperties;

public class Configuration {
	public static final boolean USE_EKE = true;
	/**
	 * True whenever Debug.isProductShip() returns anything other than 1.
	 */
	public static final boolean DEBUG = SystemProperties.getInt("ro.product_ship", 0)!=1;
}
