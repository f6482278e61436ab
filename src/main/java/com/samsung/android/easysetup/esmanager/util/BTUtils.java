/*
 * Keeps one shared instance that wraps the default Bluetooth adapter, so every caller uses the
 * same adapter reference. It reports whether Bluetooth is on and switches it, logging each
 * request.
 */
package com.samsung.android.easysetup.esmanager.util;

import android.bluetooth.BluetoothAdapter;

import com.samsung.android.easysetup.utils.DLog;

public class BTUtils {
	public String TAG = "BTUtils";
	
	private static BTUtils sBTUtils = new BTUtils();
	
	private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	
	public BluetoothAdapter getBluetoothAdapter(){
		return mBluetoothAdapter;
	}
	private BTUtils(){
	};
	
	
	public static BTUtils getInstance(){
		return sBTUtils;
	}
	
	public boolean isOnBT(){
		DLog.i(TAG, "isOnBT ", "");
		return mBluetoothAdapter.isEnabled();
	}
	
	/**
	 * Calls enable or disable only when the current state differs from the one requested, so
	 * repeating the same value does nothing.
	 */
	public void turnBT(boolean on){
		DLog.i(TAG, "turnBT ", " "+on);
		boolean enabled	= mBluetoothAdapter.isEnabled();
		if (on && !enabled){
			mBluetoothAdapter.enable();
		} else if (!on && enabled){
			mBluetoothAdapter.disable();
		}
	}

}
