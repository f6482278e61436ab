package standin;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.hardware.ConsumerIrManager;
import android.hardware.IConsumerIrService;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWifiManager;

import java.lang.reflect.Field;
import java.util.Collections;

/**
 * Stand-in for the phone platform around the app: its Bluetooth adapter, the Wi-Fi network it is
 * connected to with a saved passphrase (through SecWifiManager, the vendor's Wi-Fi manager), and
 * the IR emitter (ConsumerIrManager), which Robolectric does not provide, and the other apps on
 * it. install() puts the Wi-Fi manager and the IR emitter in a context, as the system serves them
 * to every context.
 */
public class Phone {
    public static final String BT_ADDRESS = "5C:F3:70:10:20:30";
    public static final String WIFI_MAC = "5c:f3:70:10:20:31";
    public static final String SSID = "HomeNetwork";
    public static final String BSSID = "0a:1b:2c:3d:4e:5f";
    public static final String PASSPHRASE = "correct horse battery";
    public static final int FREQUENCY = 5180;

    private static SecWifiManager sWifiManager;
    private static ConsumerIrManager sIrManager;
    private static volatile boolean sHasIrEmitter = true;

    /** A new phone: the next install makes its services anew. */
    static void reset() {
        sWifiManager = null;
        sHasIrEmitter = true;
    }

    public static void install(Context base) {
        if (sWifiManager == null) {
            sWifiManager = new SecWifiManager(RuntimeEnvironment.getApplication());
            sIrManager = Shadow.newInstanceOf(ConsumerIrManager.class);
            try {
                Field service = ConsumerIrManager.class.getDeclaredField("mService");
                service.setAccessible(true);
                service.set(sIrManager, new IConsumerIrService.Default() {
                    @Override
                    public boolean hasIrEmitter() {
                        // The emitter here is present or absent only as setIrEmitter last set it
                        // (present by default), whatever the hardware; ConsumerIrManager on a
                        // phone asks the system's IR service.
                        return sHasIrEmitter;
                    }
                });
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowContextImpl context = Shadow.extract(base);
        context.setSystemService(Context.WIFI_SERVICE, sWifiManager);
        context.setSystemService(Context.CONSUMER_IR_SERVICE, sIrManager);
    }

    public static void setIrEmitter(boolean present) {
        sHasIrEmitter = present;
    }

    public static void bluetooth(boolean on) {
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        // Every adapter reports BT_ADDRESS here, while on Android 6 and later an app without the
        // local MAC permission reads 02:00:00:00:00:00 from a real adapter.
        adapter.setAddress(BT_ADDRESS);
        adapter.setState(on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
    }

    /** Saves a WPA2-PSK network with its passphrase and connects to it. */
    public static void connectWifi() {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + SSID + "\"";
        config.preSharedKey = "\"" + PASSPHRASE + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        ShadowWifiManager wifi = Shadow.extract(sWifiManager);
        sWifiManager.setWifiEnabled(true);
        sWifiManager.addNetwork(config);

        ScanResult scan = new ScanResult();
        scan.SSID = SSID;
        scan.BSSID = BSSID;
        scan.frequency = FREQUENCY;
        wifi.setScanResults(Collections.singletonList(scan));

        WifiInfo info = new WifiInfo.Builder().setSsid(SSID.getBytes()).setBssid(BSSID).build();
        // WifiInfo on Android 6 and later gives apps 02:00:00:00:00:00 as the MAC address, not the
        // value set here.
        info.setMacAddress(WIFI_MAC);
        wifi.setConnectionInfo(info);

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadowCm = Shadow.extract(cm);
        shadowCm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    public static WifiManager wifiManager() {
        return sWifiManager;
    }

    /** Puts an app on the phone with this version code and a launcher activity, packageName.Main. */
    public static ComponentName installApp(String packageName, int versionCode) {
        ShadowPackageManager pm = Shadow.extract(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        pm.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        return main;
    }
}
