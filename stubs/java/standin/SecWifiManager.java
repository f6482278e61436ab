package standin;

import android.content.Context;
import android.net.wifi.IWifiManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.samsung.android.easysetup.utils.Util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the phone vendor's Wi-Fi manager, registered as the Wi-Fi service (Robolectric's
 * Wi-Fi shadow keeps its networks). It adds the passphrase call that WifiUtils finds by
 * reflection: command 0x27 answers the current network's saved config text (SSID, then the
 * passphrase), AES-encrypted with the bundle's "key" and given in hex.
 */
public class SecWifiManager extends WifiManager {
    private static final int GET_WIFI_PASSPHRASE = 0x27;

    public SecWifiManager(Context context) {
        super(context, new IWifiManager.Default(), Looper.getMainLooper());
    }

    public String callSECStringApi(Message msg) {
        if (msg.what != GET_WIFI_PASSPHRASE || !(msg.obj instanceof Bundle)) {
            return null;
        }
        String key = ((Bundle) msg.obj).getString("key");
        WifiInfo info = getConnectionInfo();
        if (key == null || info == null || getConfiguredNetworks() == null) {
            return null;
        }
        for (WifiConfiguration config : getConfiguredNetworks()) {
            if (info.getSSID().replace("\"", "").equals(config.SSID.replace("\"", ""))) {
                String text = config.SSID + "\n" + (config.preSharedKey == null ? "" : config.preSharedKey) + "\n";
                try {
                    Cipher cipher = Cipher.getInstance("AES");
                    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
                    return Util.byteToString(cipher.doFinal(text.getBytes()));
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }
}
