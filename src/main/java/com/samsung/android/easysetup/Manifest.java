/*
 * Permission name strings that callers of the service can be checked against, grouped in a nested
 * class as Android's own Manifest.permission is. They cover registering TVs, controlling TVs, and
 * setup.
 */
package com.samsung.android.easysetup;

public final class Manifest
{
	/**
	 * Permissions for EasySetup Service
	 */
	public static final class permission
	{
		/**
		 * Allows others to register/de-register TV.
		 */
		public static final String TV_PROVIDER = "com.samsung.android.easysetup.permission.TV_PROVIDER";

		/**
		 * Allows others to control TV
		 */
		public static final String CONTROL_TV = "com.samsung.android.easysetup.permission.CONTROL_TV";

		/**
		 * Allows others to setup and edit target
		 */
		public static final String SETUP = "com.samsung.android.easysetup.permission.SETUP";
	}
}
