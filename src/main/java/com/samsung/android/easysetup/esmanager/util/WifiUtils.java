/*
 * Wraps the Wi-Fi and connectivity system services for setup: it toggles Wi-Fi, opens the system
 * network picker, reads the connected SSID and builds a WifiConfiguration for the current network
 * with its saved passphrase. In getCurrentConfig, getWifiPwd fetches the passphrase through a
 * hidden platform call and decrypts it, getWifiSsid names the network, the scan list supplies
 * BSSID and frequency, and the matching saved network receives them. getFrequency and
 * HasSharableConfig read what the last getCurrentConfig call found or returned. Scans start and
 * stop in pairs, and results go to one registered callback.
 */
package com.samsung.android.easysetup.esmanager.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;

import com.samsung.android.easysetup.App;
import com.samsung.android.easysetup.utils.DLog;
import com.samsung.android.easysetup.utils.Util;

import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class WifiUtils {

    private static final String TAG = "wifiutils";
    private WifiManager mWifiManager;
    private ConnectivityManager mConMgr;
    /**
     * Keeps the receiver from being registered twice, or unregistered when it was never
     * registered.
     */
    private boolean scanStated = false;
    /**
     * Written by getCurrentConfig when a saved network matches: the frequency of the scan result
     * with the same SSID, or 0 if no scan result matched; otherwise the previous value is kept.
     */
    private int mFrequency = 0;

    private WifiReceiver wifiReceiver = new WifiReceiver();
    private IntentFilter wifiFilter = new IntentFilter("android.net.wifi.SCAN_RESULTS");

    public WifiUtils(Context applicationContext) {
        mWifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
        mConMgr = (ConnectivityManager) applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);

    }

    public void setWifiEnabled(boolean enable) {
        mWifiManager.setWifiEnabled(enable);
    }

    public boolean getWifiEnabled() {
        return mWifiManager.isWifiEnabled();
    }


    /**
     * Starts the system Wi-Fi picker for a result, with three boolean extras for it to read. The
     * outcome reaches owner's onActivityResult under activityRequestCode; if no activity handles
     * the action, the error is logged and nothing starts.
     */
    public static void openWifiSelectUi(Activity owner,int activityRequestCode) {
        try {
            DLog.d(TAG, "openWifiSelectUi", "");
            Intent second = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
            second.putExtra("only_access_points", true);
            second.putExtra("extra_prefs_show_button_bar", true);
            second.putExtra("wifi_enable_next_on_connect", true);
            owner.startActivityForResult(second, activityRequestCode);
        } catch (ActivityNotFoundException e) {
            DLog.e(TAG, "openWifiSelectUi ", "ActivityNotFoundException " + e);
        }

    }

    /**
     * Sent as Message.what to select the passphrase query in callSECStringApi.
     */
    private static final int SEC_COMMAND_ID_GET_WIFI_PASSPHRASE = 0x27;

    /**
     * Looks the method up by reflection because it is not part of the public WifiManager API; any
     * failure, including the method being absent, is printed and yields null.
     */
    private String callSECStringApi(Message msg) {

        String result = null;
        try {
            Method m = mWifiManager.getClass().getDeclaredMethod("callSECStringApi", Message.class);
            if (m != null) {
                result = (String) m.invoke(mWifiManager, msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the current network's passphrase as plain text, or null on any failure. A fresh
     * random 16-byte value becomes a key string that is sent with the passphrase command. The
     * reply, a hex string of ciphertext, is then decrypted with AES under that same key.
     */
    public String getWifiPwd() {

        String res = null;
        String keyvalue;
        byte keyval[] = new byte[16];
        try {
            SecureRandom sr = new SecureRandom();
            sr.nextBytes(keyval);
            keyvalue = Util.byteToString(keyval);
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }

        if (keyvalue == null) {
            DLog.e(TAG, "getWifiPwd", "keyvalue is null");
            return res;
        }

        Bundle b = new Bundle();
        b.putString("key", keyvalue);
        Message msg = new Message();
        msg.what = SEC_COMMAND_ID_GET_WIFI_PASSPHRASE;
        msg.obj = b;
        String hexString = this.callSECStringApi(msg);
        if (hexString == null) {
            DLog.e(TAG, "getWifiPwd", "hexString is null");
        } else {

            // Each pair of hex digits becomes one byte, so "0aff" yields 0x0a and (byte) 0xff; an
            // odd trailing digit is ignored.
            byte[] encrypted = new byte[hexString.length() / 2];
            for (int i = 0; i < encrypted.length; i++) {
                encrypted[i] = (byte) (Integer.parseInt("" + hexString.charAt(i * 2)
                        + hexString.charAt(i * 2 + 1), 16) & 0xff);
            }

            // Builds the AES key from the same string sent in the Bundle under "key".
            SecretKeySpec skeySpec = new SecretKeySpec(keyvalue.getBytes(), "AES");

            try {
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.DECRYPT_MODE, skeySpec);

                // Any decryption exception is only printed, which leaves res null.
                byte[] decrypted = cipher.doFinal(encrypted);
                res = new String(decrypted);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            }
        }

        return res;
    }

    /**
     * Returns the BSSID of the first scan result whose SSID equals ssid with its double quotes
     * removed, or null if ssid is null or nothing matches.
     */
    public String getBssidForSSID(String ssid) {
        String s = null;
        if (ssid != null && mWifiManager != null) {

            List<ScanResult> ScanResults = mWifiManager.getScanResults();

            if (ScanResults != null && ScanResults.size() > 0) {
                for (ScanResult s1 : ScanResults) {
                    ssid = ssid.replace("\"", "");
                    if (ssid.equals(s1.SSID)) {
                        s = s1.BSSID;
                        break;
                    }
                }
            }

        }
        return s;

    }

    /**
     * Strips the quotes the platform puts around an SSID, so a quoted Home becomes Home; returns
     * null when there is no connection info.
     */
    public String getWifiSsid() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        return (info == null) ? null : removeDoubleQuotes(info.getSSID());
    }

    /**
     * Removes one pair of enclosing quotes only when the string is at least two characters long
     * and both starts and ends with a quote: "ab" in quotes becomes ab, but a string with only a
     * leading quote is returned unchanged.
     */
    public static String removeDoubleQuotes(String string) {
        final int length = string.length();
        if ((length > 1) && (string.charAt(0) == '"') && (string.charAt(length - 1) == '"')) {
            return string.substring(1, length - 1);
        }
        return string;
    }

    /**
     * Builds the configuration of the connected network with its passphrase filled in. Returns
     * null when the passphrase or the SSID cannot be read, or when no saved network matches.
     */
    public WifiConfiguration getCurrentConfig() {
        WifiConfiguration config = null;

        if (mWifiManager != null) {

            String msg = getWifiPwd();
            String bssid = null;
            int frequency = 0;
            if (msg != null) {

                // Only the second line of the reply is used: for "X\nsecret" the passphrase is
                // secret, and with fewer than two lines it stays empty.
                String[] pwdPlace = msg.split("\n");

                String ssid = getWifiSsid();

                if (ssid == null) {
                    return null;
                }

                String pwd = "";
                if (pwdPlace.length >= 2) {
                    pwd = pwdPlace[1];
                }

                // make info for bssid.
                List<ScanResult> ScanResults = mWifiManager.getScanResults();

                // BSSID and frequency come from the first scan result with the same SSID; they
                // stay null and 0 when none matches.
                if (ScanResults != null && ScanResults.size() > 0) {
                    for (ScanResult s : ScanResults) {
                        if (ssid.replace("\"", "").equals(s.SSID)) {
                            bssid = s.BSSID;
                            frequency = s.frequency;
                            break;
                        }
                    }
                }

                if (mWifiManager.getConfiguredNetworks() != null) {

                    for (WifiConfiguration wifiConfig : mWifiManager.getConfiguredNetworks()) {

                        // Quotes are stripped from each saved entry in place before the
                        // comparison, because the current SSID has already been unquoted.
                        wifiConfig.SSID = removeDoubleQuotes(wifiConfig.SSID);
                        if (ssid.equals(wifiConfig.SSID)) {
                            config = wifiConfig;
                            // Stores the key with all double quotes removed. Any BSSID the saved
                            // entry already has is kept, and the scanned one is used only when
                            // that field is empty.
                            config.preSharedKey = pwd.replace("\"", "");
                            config.SSID = config.SSID.replace("\"", "");
                            if (config.BSSID == null || config.BSSID.length() == 0) {
                                config.BSSID = bssid;
                            }
                            mFrequency = frequency;
                            break;
                        }
                    }

                }

            } else {
                DLog.e(TAG, "getCurrentConfig", "msg is null");
            }

        }

        return config;

    }

    /**
     * The frequency of the scan result that matched the last config found by getCurrentConfig.
     */
    public int getFrequency() {
        return mFrequency;
    }

    public WifiManager getWifiManager() {
        return mWifiManager;
    }

    /**
     * Any matched config counts as sharable, except EAP and 802.1X networks, which have no
     * pre-shared key.
     */
    public boolean HasSharableConfig() {
        // Each call repeats the full getCurrentConfig lookup, including the platform call and the
        // decryption, and so also updates the stored frequency.
        WifiConfiguration c = this.getCurrentConfig();
        if (c != null) {
            if (c.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)) {
                DLog.e(TAG, "HasSharableConfig", "WPA_EAP");
                return false;

            } else if (c.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
                DLog.e(TAG, "HasSharableConfig", "IEEE8021X");
                return false;

            }
            return true;

        } else {
            DLog.e(TAG, "no config!", " ");
            return false;
        }
    }

    /**
     * True only when Wi-Fi network info exists and reports connected; a missing
     * ConnectivityManager or missing info gives false.
     */
    public boolean isConnected() {
        boolean connected = false;
        if (mConMgr != null && mConMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null) {
            connected = mConMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
        }
        return connected;
    }

    /**
     * Registers the receiver before requesting the scan so that the results broadcast is not
     * missed; a second call while a scan is active does nothing.
     */
    public synchronized void startScan() {
        if (!scanStated) {
            scanStated = true;
            App.getApp().registerReceiver(wifiReceiver, wifiFilter);
            mWifiManager.startScan();
        }
    }

    /**
     * Unregisters only when startScan registered the receiver, because unregistering an unknown
     * receiver throws.
     */
    public synchronized void stopScan() {
        if (scanStated) {
            App.getApp().unregisterReceiver(wifiReceiver);
            scanStated = false;
        }
    }

    /**
     * Holds a single listener: setting a new one replaces the old, and null silences scan results.
     */
    private WifiUtilsCallback wifiUtilsCallback = null;

    public interface WifiUtilsCallback {
        public void onScanResult(WifiUtils wifiUtils);
    }

    /**
     * Inner class, so it reads the callback field at delivery time; each scan-results broadcast
     * received while registered calls the current callback, if any, with this WifiUtils.
     */
    class WifiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent intent) {
            if (wifiUtilsCallback != null) {
                wifiUtilsCallback.onScanResult(WifiUtils.this);
            }
        }
    };

    public void setWifiUtilsCallback(WifiUtilsCallback mwifiUtilsCallback) {
        this.wifiUtilsCallback = mwifiUtilsCallback;
    }

}
