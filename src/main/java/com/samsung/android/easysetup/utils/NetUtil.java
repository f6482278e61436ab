/*
 * Reads Wi-Fi and Bluetooth addresses and the connected access point's name and BSSID from system
 * services. It also converts and checks MAC address strings. The Wi-Fi getters return null when
 * WifiManager has no connection info. getP2pMacAddress passes the Wi-Fi MAC through the
 * first-octet arithmetic in getDeviceP2pMacFromWifiMac.
 */
package com.samsung.android.easysetup.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Formatter;
import java.util.Locale;

public class NetUtil {

    static final String TAG = "NetUtil";

    public static String getWifiMacAddress(Context m_context) {
        // The context must be non-null. Missing connection info yields null.
        WifiManager wm = (WifiManager)m_context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wm.getConnectionInfo();
        if(wInfo == null)
            return null;
        return wInfo.getMacAddress();
    }

    public static String getP2pMacAddress( Context context ) {
        // A null Wi-Fi MAC passes through as a null result.
        String mac = getWifiMacAddress(context);
        return getDeviceP2pMacFromWifiMac(mac);
    }

    public static String getDeviceP2pMacFromWifiMac(String mac) {

        if(mac == null)
            return null;

        String result = "";
        Formatter partialMacAddr1 = new Formatter();
        // Only the first two characters are parsed as hex. Everything after them is kept unchanged
        // apart from lowercasing.
        String partialMacAddr = mac.substring(0, 2);
        try {
            // For example, a0:11:22:33:44:55 becomes a2:11:22:33:44:55. %02x sets only a minimum
            // width, so a first octet of fe becomes 100. A non-hex first octet is logged, and the
            // method then returns an empty string rather than null.
            int enable1 = Integer.parseInt(partialMacAddr, 16);
            // the p2p address is the wifi address with 0x02 added to the first octet
            partialMacAddr1.format("%02x", enable1 + 0x02);
            result = partialMacAddr1.toString().toLowerCase(Locale.ENGLISH) + mac.substring(2, mac.length()).toLowerCase(Locale.ENGLISH);
            result = result.toLowerCase(Locale.ENGLISH);

        } catch(NumberFormatException e) {
            DLog.e(TAG, "getDeviceP2pMacFromWifiMac", "NumberFormatException");
        } finally {
            // The Formatter is closed whether or not parsing succeeded.
            partialMacAddr1.close();
        }
        // Goes through DLog.s, so both addresses appear only when privacy logging is on.
        DLog.s(TAG, "getP2pMacFromWifiMac", mac + ">> change to >>" + result);

        return result;
    }

    public static String getBleMacAddress() {
        return "00:00:00:00:00:00";
    }

    /*
     * Get AP SSID - WiFi
     */
    public static String getWifiAPName(Context m_context) {
        // The context must be non-null.
        WifiManager wm = (WifiManager)m_context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wm.getConnectionInfo();
        if (wInfo == null) {
            return null;
        }

        // Both the BSSID and the SSID must be present, otherwise the result is null.
        if ((wInfo.getBSSID() == null) || (wInfo.getSSID() == null)) {
            return null;
        }

        // Surrounding quotes are stripped, so "Home" in quotes becomes Home. A value of two
        // characters or fewer, or one without quotes at both ends, is returned unchanged.
        if (wInfo.getSSID().length() > 2 && wInfo.getSSID().startsWith("\"") && wInfo.getSSID().endsWith("\"")) {
            return wInfo.getSSID().substring(1, wInfo.getSSID().length() - 1);
        } else {
            return wInfo.getSSID();
        }
    }

    /*
     * Get AP MAC Address - WiFi
     */
    public static String getWifiAPMac(Context m_context) {
        // The context must be non-null. The result is the BSSID, or null when there is no
        // connection info.
        WifiManager wm = (WifiManager)m_context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wm.getConnectionInfo();
        if (wInfo == null) {
            return null;
        }

        return wInfo.getBSSID();
    }

    /*
     * Check WiFi Mac Address whether valid or invalid
     */
	private static final int ADDRESS_LENGTH = 17;

	/**
	 * Accepts exactly 17 characters in the form xx:xx:xx:xx:xx:xx. Digits must be lowercase hex,
	 * so uppercase letters fail. i % 3 is 0 or 1 at digit positions and 2 where a colon must
	 * appear. The all-zeros string is rejected before the loop.
	 */
	public static boolean checkWiFiMac(String macAddress) {
		if (macAddress == null || macAddress.length() != ADDRESS_LENGTH
				|| macAddress.equals("00:00:00:00:00:00"))
			return false;

		for (int i = 0; i < ADDRESS_LENGTH; i++) {
			char c = macAddress.charAt(i);
			switch (i % 3) {
			case 0:
			case 1:
				if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f')) {
					// hex character, OK
					break;
				}
				return false;
			case 2:
				if (c == ':') {
					break; // OK
				}
				return false;
			default:
				break;
			}
		}

		return true;
	}

	/**
     * Gets BT Adapter MAC address.
     *
     * @return MAC address of Bluetooth adapter or null
     */
    public static String getBtMacAddress() {

    	String btAdress = null;
    	BluetoothAdapter mBtAdapter = null;

    	// Returns null when there is no default adapter or when it reports no address, with a
    	// warning logged in each case.
    	mBtAdapter = BluetoothAdapter.getDefaultAdapter();

    	if (mBtAdapter == null) {
    		DLog.w(TAG, "getBtMacAddress", "mBtAdapter == null");
    		return btAdress;
    	}

    	btAdress = mBtAdapter.getAddress();
    	if (btAdress == null) {
    		DLog.w(TAG, "getBtMacAddress", "mBtAdapter.getAddress() == null");
    		return btAdress;
    	}

    	return btAdress;
    }

    public static String parseMacAddressToString(byte[] address){

        // Each byte becomes two lowercase hex digits, with colons between them. For example,
        // {0x0a, (byte)0xb0} gives 0a:b0, since negative bytes format as their unsigned value. An
        // empty array gives an empty string, and six bytes fill 17 of the 18 reserved characters.
        StringBuilder builder = new StringBuilder(18);

        for (byte b : address){

            if (builder.length() > 0)
                builder.append(':');

            builder.append(String.format("%02x", b));

        }

        return builder.toString();

    }
}
