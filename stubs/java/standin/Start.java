package standin;

import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.samsung.android.easysetup.utils.Util;
import com.samsung.android.library.beaconmanager.BleScanManager;
import com.samsung.android.library.beaconmanager.IBleProxyCallback;
import com.samsung.android.library.beaconmanager.IBleProxyTvCallback;
import com.samsung.android.library.beaconmanager.Tv;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: the phone, under Robolectric, with the stand-ins of stubs/. It creates the app, sends
 * the intent that the -Dstart property names (an activity of the app, or a broadcast, with
 * KEY=VALUE extras), after putting the apps of installed=PKG[:VERSION],... on the phone and those
 * of store=PKG,... in the store; presses any press=BUTTON given, and prints what the app then
 * shows and the registered TVs it stores. With no arguments it opens the setup prompt for the TV
 * stand-in, as the beacon manager does. The target BleScanManager runs the beacon client's example.
 */
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("failed: " + failure.getMessage());
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The extras the app reads as numbers; every other value is a string (+ for a space). */
    static final java.util.List<String> INT_EXTRAS = java.util.Arrays.asList("DEVICE_TYPE", "dialogType", "marketType", "REASON");

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            TvStandIn tv = new TvStandIn();
            Host host = Host.phone(tv);
            String[] words = System.getProperty("start", "").trim().split("\\s+");
            if (words[0].equals("BleScanManager")) {
                beaconExample(tv, words);
                return;
            }
            boolean asBeaconManager = words[0].isEmpty() || words[0].contains("=");
            String target = asBeaconManager ? "EzConActivity" : words[0];
            Intent intent = asBeaconManager ? tv.prompt(1) : new Intent();
            String activity = activityClass(target);
            if (activity != null) {
                intent.setComponent(new ComponentName(Host.PACKAGE, activity));
            } else {
                intent.setAction(target);
            }
            StringBuilder presses = new StringBuilder();
            for (String word : words) {
                int eq = word.indexOf('=');
                if (eq <= 0) {
                    continue;
                }
                String key = word.substring(0, eq), value = word.substring(eq + 1);
                if (key.equals("press")) {
                    presses.append(value).append(' ');
                } else if (key.equals("installed")) {
                    for (String app : value.split(",")) {
                        String[] packageAndVersion = app.split(":");
                        Phone.installApp(packageAndVersion[0], packageAndVersion.length > 1 ? Integer.parseInt(packageAndVersion[1]) : 1);
                    }
                } else if (key.equals("store")) {
                    for (String app : value.split(",")) {
                        StorePage.hold(app);
                    }
                } else if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(key, Boolean.parseBoolean(value));
                } else if (INT_EXTRAS.contains(key)) {
                    intent.putExtra(key, Integer.parseInt(value));
                } else {
                    intent.putExtra(key, value.replace('+', ' '));
                }
            }
            System.out.println("start: " + Host.describe(intent));
            if (activity != null) {
                host.start(intent);
            } else {
                host.send(intent);
            }
            for (String press : presses.toString().trim().split(" ")) {
                if (!press.isEmpty()) {
                    System.out.println("press: " + press + (host.press(press.replace('+', ' ')) ? "" : " (no such button)"));
                }
            }
            host.idle();
            for (int i = activity != null ? 1 : 0; i < host.activities.size(); i++) {
                System.out.println("opened: " + Host.describe(host.activities.get(i).getIntent()));
            }
            for (String line : host.screens()) {
                System.out.println(line);
            }
            for (String toast : host.toasts()) {
                System.out.println("toast: " + toast);
            }
            for (String title : host.notifications()) {
                System.out.println("notification: " + title);
            }
            for (Intent broadcast : host.broadcasts()) {
                System.out.println("broadcast: " + Host.describe(broadcast));
            }
            for (Intent other : host.outside) {
                System.out.println("to another app: " + Host.describe(other));
            }
            for (String line : tv.received.toArray(new String[0])) {
                System.out.println("TV received: " + line);
            }
            // what other apps get from the registered-TV store
            Cursor cursor = host.app.getContentResolver().query(Uri.parse("content://" + Host.PACKAGE + ".registeredtv"), null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                StringBuilder row = new StringBuilder("stored TV:");
                for (String column : new String[] {"name", "bt", "ble", "wifi", "allowedservice"}) {
                    row.append(' ').append(column).append('=').append(cursor.getString(cursor.getColumnIndexOrThrow(column)));
                }
                System.out.println(row);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        /**
         * BleScanManager as another app makes it, against the beacon service stand-in: words
         * filter=HEX mask=HEX advertise=HEX,... (manufacturer data); the stand-in relays each
         * advertisement and the TV stand-in, and what each callback receives is printed.
         */
        private static void beaconExample(TvStandIn tv, String[] words) throws RemoteException {
            String filter = value(words, "filter"), mask = value(words, "mask"), advertised = value(words, "advertise");
            BeaconService service = new BeaconService().bindable();
            IBleProxyCallback scanCallback = new IBleProxyCallback.Stub() {
                @Override
                public void onScanResultCallback(ScanResult result) {
                    System.out.println("scan callback received: " + result.getDevice().getAddress() + " data="
                            + Util.byteToString(result.getScanRecord().getManufacturerSpecificData().valueAt(0)));
                }
            };
            IBleProxyTvCallback tvCallback = new IBleProxyTvCallback.Stub() {
                @Override
                public void onScanRegisteredTv(Tv registered) {
                    System.out.println("TV callback received: " + registered);
                }
            };
            BleScanManager manager = new BleScanManager(RuntimeEnvironment.getApplication());
            ShadowLooper.idleMainLooper();
            System.out.println("registerTvCallback: " + manager.registerTvCallback(tvCallback, 0));
            System.out.println("registerScanCallback filter=" + filter + " mask=" + mask + ": "
                    + manager.registerScanCallback(scanCallback, Host.PACKAGE, filter, mask));
            for (String hex : advertised.split(",")) {
                if (!hex.isEmpty()) {
                    System.out.println("advertised: " + hex);
                    service.advertise(BeaconService.advertisement(hex));
                }
            }
            System.out.println("offered: " + tv.modelName + " " + tv.btMac);
            service.offerTv(new Tv(tv.modelName, tv.btMac, tv.bleMac, tv.p2pMac,
                    tv.wifiMac, tv.ethMac, null, null, 0, 1));
            System.out.println("version: " + manager.getBeaconManagerVersion());
            System.out.println("unregisterTvCallback: " + manager.unregisterTvCallback(tvCallback));
            System.out.println("unregisterScanCallback: " + manager.unregisterScanCallback(scanCallback));
            manager.terminate();
        }

        /** The value of the word KEY=VALUE, or "" when there is none. */
        private static String value(String[] words, String key) {
            for (String word : words) {
                if (word.startsWith(key + "=")) {
                    return word.substring(key.length() + 1);
                }
            }
            return "";
        }

        private static String activityClass(String name) {
            for (String cls : new String[] {"esmanager.ui.EzConActivity", "esmanager.ui.SpeakerAppDownloadDialog",
                    "CommonDialogActivity", "appmanager.ui.AppInstallDialog", "appmanager.ui.GearFoundDialog"}) {
                if (cls.equals(name) || cls.endsWith("." + name) || (Host.PACKAGE + "." + cls).equals(name)) {
                    return Host.PACKAGE + "." + cls;
                }
            }
            return null;
        }
    }
}
