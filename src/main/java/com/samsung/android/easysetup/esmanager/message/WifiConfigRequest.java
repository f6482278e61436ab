/*
 * Builds a "wificon" request with a network's SSID, BSSID, passphrase, frequency, sa_info string
 * and key-management code. The WifiConfiguration overload of setKeyMgmt turns Android's
 * key-management, protocol and pairwise-cipher bit sets into one WIFICONFIG_VALUE_KEY_MGMT
 * constant and stores it through the int overload.
 */
package com.samsung.android.easysetup.esmanager.message;

import android.net.wifi.WifiConfiguration;
import android.util.Log;

import org.json.JSONObject;

public class WifiConfigRequest extends BaseRequest {
	private static final String TAG = "reqWificonf";

	public WifiConfigRequest() {
		super("wificon");
	}

	public WifiConfigRequest(JSONObject obj) {
	  super(obj);
	}

	/**
	 * The SSID is stored under scan_ssid, which getSSID reads back.
	 */
	public void setSSID(String ssid) {
		putStringValue("scan_ssid", ssid);
	}

	public void setBSSID(String bssid) {
		putStringValue("bssid", bssid);
	}

	public void setKeyMgmt(int keymgmt) {
		putIntValue("key_mgmt", keymgmt);
	}

	/**
	 * config must not be null, because it is dereferenced for logging before any check.
	 */
	public void setKeyMgmt(WifiConfiguration config) {
		// not use String value fot this field
		int value = WIFICONFIG_VALUE_KEY_MGMT_OPEN;

		Log.i(TAG, "config:" + config.toString());
		// NONE is tested first, so a config that allows NONE counts as open even if other bits are
		// set. Under WPA_PSK, RSN is checked before WPA. In either case, CCMP alone gives AES,
		// CCMP plus TKIP gives TKIPAES, TKIP alone gives TKIP, and neither cipher, or neither
		// protocol, leaves the OPEN default. Example: WPA_PSK with RSN, CCMP and TKIP ends as
		// WPA2PSK_TKIPAES.
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE))
		{
			value = WIFICONFIG_VALUE_KEY_MGMT_OPEN;
		} else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
		{

			if (config.allowedProtocols.get(WifiConfiguration.Protocol.RSN))
			{
				if (config.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.CCMP))
				{
					value = WIFICONFIG_VALUE_KEY_MGMT_WPA2PSK_AES;

					if (config.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.TKIP))
					{
						value = WIFICONFIG_VALUE_KEY_MGMT_WPA2PSK_TKIPAES;
					}
				} else if (config.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.TKIP))
				{
					value = WIFICONFIG_VALUE_KEY_MGMT_WPA2PSK_TKIP;
				}
			} else if (config.allowedProtocols.get(WifiConfiguration.Protocol.WPA))
			{
				if (config.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.CCMP))
				{
					value = WIFICONFIG_VALUE_KEY_MGMT_WPAPSK_AES;

					if (config.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.TKIP))
					{
						value = WIFICONFIG_VALUE_KEY_MGMT_WPAPSK_TKIPAES;
					}
				} else if (config.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.TKIP))
				{
					value = WIFICONFIG_VALUE_KEY_MGMT_WPAPSK_TKIP;
				}
			}
		} else if (config.allowedKeyManagement.size() > 4 && config.allowedKeyManagement.get(4)) // WPA2_PSK
		{
			// This branch maps ciphers the same way as the RSN branch, but it does not look at
			// allowedProtocols.
			if (config.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.CCMP))
			{
				value = WIFICONFIG_VALUE_KEY_MGMT_WPA2PSK_AES;

				if (config.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.TKIP))
				{
					value = WIFICONFIG_VALUE_KEY_MGMT_WPA2PSK_TKIPAES;
				}
			} else if (config.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.TKIP))
			{
				value = WIFICONFIG_VALUE_KEY_MGMT_WPA2PSK_TKIP;
			}
		} else {
			// A config that matches none of the three key-management tests falls back to
			// WPA2PSK_TKIP, not to open.
			value = WIFICONFIG_VALUE_KEY_MGMT_WPA2PSK_TKIP;
			Log.i(TAG, "error....");
		}
		setKeyMgmt(value);
	}

	public void setPassword(String pwd) {
		putStringValue("passphrase", pwd);
	}

	public void setSamsungAcconutInfo(String sa_id) {
		putStringValue("sa_info", sa_id);
	}

	public void setFreq(int freq) {
		putIntValue("ap_freq", freq);
	}

	/**
	 * -1 is passed to getIntValue as the fallback; getKeyMgmt uses the same value.
	 */
	public int getFreq() {
		return getIntValue("ap_freq",-1);
	}

	public String getSamsungAcconutInfo() {
		return getStringValue("sa_info");
	}

	public String getSSID() {
		return getStringValue("scan_ssid");
	}

	public String getBssid() {
		return getStringValue("bssid");
	}

	public String getPassword() {
		return getStringValue("passphrase");
	}

	public int getKeyMgmt() {
		return getIntValue("key_mgmt",-1);
	}

}
