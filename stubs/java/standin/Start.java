package standin;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the phone, under Robolectric, with the stand-ins of stubs/. It creates the app, sends
 * the intent that the -Dstart property names (an activity of the app, or a broadcast, with
 * KEY=VALUE extras), presses any press=BUTTON given, and prints what the app then shows. With no
 * arguments it opens the setup prompt for the TV stand-in, as the beacon manager does.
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
        public void run() {
            TvStandIn tv = new TvStandIn();
            Host host = Host.phone(tv);
            String[] words = System.getProperty("start", "").trim().split("\\s+");
            boolean asBeaconManager = words[0].isEmpty() || words[0].contains("=");
            String target = asBeaconManager ? "EzConActivity" : words[0];
            Intent intent = new Intent();
            if (asBeaconManager) {
                intent.putExtra("BT_MAC", tv.btMac).putExtra("PIN", tv.pin).putExtra("MODEL_NAME", tv.modelName)
                        .putExtra("NEED_WIFI_INFO", true).putExtra("NEED_SA_INFO", true).putExtra("DEVICE_TYPE", 1);
            }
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
            for (int i = 1; i < host.activities.size(); i++) {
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
