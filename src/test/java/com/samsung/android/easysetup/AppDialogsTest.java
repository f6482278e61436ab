/*
 * Drives the wearable prompt and the app install or launch dialog through Host, checking what each
 * shows and what OK sends. Phone.installApp sets which prompt GearFoundDialog shows and which
 * broadcast it sends, and each outcome is read from the host's broadcasts, screens and dialogs or
 * from host.outside.
 */
package com.samsung.android.easysetup;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;

import com.samsung.android.easysetup.appmanager.AppConst;
import com.samsung.android.easysetup.appmanager.ui.AppInstallDialog;
import com.samsung.android.easysetup.appmanager.ui.GearFoundDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import standin.Host;
import standin.Phone;
import standin.TvStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A wearable found, and the app install or launch offer. */
@RunWith(RobolectricTestRunner.class)
public class AppDialogsTest {
    private static final byte[] DATA = {0x01, 0x02, 0x0a};
    private Host host;

    @Before
    public void setUp() {
        // A new Host for each test keeps broadcasts, screens and outside intents from carrying
        // over between tests.
        host = Host.phone(new TvStandIn());
    }

    /** Presses OK with this installer version; the broadcast it sent, or null. */
    private Intent connectWith(int installerVersion) {
        Phone.installApp(AppConst.PACKAGE_NAME_WEARABLE_INSTALLER, installerVersion);
        // The broadcast list is shared by every call in one test, so the count taken first
        // separates this press's broadcast from earlier ones.
        int before = host.broadcasts().size();
        host.start(new Intent(host.app, GearFoundDialog.class).putExtra("NAME", "Gear S3").putExtra("MAC", "11:22:33:44:55:66")
                .putExtra("MANAGER", "wms").putExtra("DATA", DATA));
        host.press("OK");
        // Null means OK sent no broadcast at all.
        return host.broadcasts().size() > before ? host.broadcasts().get(host.broadcasts().size() - 1) : null;
    }

    @Test
    public void gearPromptFollowsTheManagerAndOkFollowsTheInstaller() {
        // No manager package is installed yet, so the prompt offers the install; the MANAGER extra
        // matches the one connectWith passes.
        host.start(new Intent(host.app, GearFoundDialog.class).putExtra("NAME", "Gear S3").putExtra("MANAGER", "wms"));
        assertTrue(host.screens().contains("screen: Install device manager"));
        host.press("Cancel");
        // From here on the manager is present, and each connectWith call installs the installer at
        // a new version before pressing OK.
        Phone.installApp(AppConst.PACKAGE_NAME_WINGTIP_MANAGER, 1);

        // Version 150 gives the first connect action, which carries the manager, MAC and data from
        // the prompt's extras.
        Intent sconnect = connectWith(150);
        assertEquals("com.samsung.android.sconnect.action.CONNECT_WEARABLE", sconnect.getAction());
        assertEquals("wms", sconnect.getStringExtra("WM_MANAGER"));
        assertEquals("11:22:33:44:55:66", sconnect.getStringExtra("MAC"));
        assertArrayEquals(DATA, sconnect.getByteArrayExtra("DATA"));
        // 250 and 300 each give a different action and 100 sends nothing, so the broadcast follows
        // the installer's version.
        assertEquals("com.samsung.android.wmanger.action.CONNECT_WEARABLE", connectWith(250).getAction());
        assertEquals("com.samsung.android.action.BLUETOOTH_DEVICE", connectWith(300).getAction());
        assertNull(connectWith(100));
    }

    @Test
    public void connectPromptWhenTheManagerIsInstalled() {
        Phone.installApp(AppConst.PACKAGE_NAME_GEAR_MANAGER, 1);
        // With the manager already installed the prompt asks to connect, and its title and message
        // use the NAME extra.
        host.start(new Intent(host.app, GearFoundDialog.class).putExtra("NAME", "Gear S3"));
        assertEquals(Arrays.asList("screen: Connect to Gear S3", "  message: Tap OK to connect to Gear S3.", "  button: OK",
                "  button: Cancel"), host.screens());
    }

    @Test
    public void turningThePhoneKeepsOneGearPrompt() {
        GearFoundDialog prompt = (GearFoundDialog) host.start(new Intent(host.app, GearFoundDialog.class).putExtra("NAME", "Gear S3"));
        // The configuration change is handed to the activity directly; the prompt must neither
        // stack a second dialog nor finish.
        prompt.onConfigurationChanged(new Configuration(prompt.getResources().getConfiguration()));
        host.idle();
        assertEquals(1, host.dialogs().size());
        assertFalse(prompt.isFinishing());

        host.press("Cancel");
        assertTrue(prompt.isFinishing());
        // After Cancel no dialog that was ever shown is still up, so the rotation left none
        // behind.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    /**
     * Builds the install-or-launch offer; spcdata is the value a launch must pass on to the app.
     */
    private Intent offer(int type, int market) {
        return new Intent(host.app, AppInstallDialog.class).putExtra("packageName", "com.example.remote")
                .putExtra("appName", "Remote").putExtra("marketType", market).putExtra("spcdata", "tv=7")
                .putExtra("dialogType", type);
    }

    @Test
    public void okOpensTheStorePageOrLaunchesTheAppWithItsData() {
        host.start(offer(AppInstallDialog.INSTALL, AppConst.APPINSTALL_VALUE_MARKET_PLAY_STORE));
        host.press("OK");
        // An INSTALL offer opens the store page for the package, with a different address form for
        // each market type.
        assertEquals("market://details?id=com.example.remote", host.outside.get(host.outside.size() - 1).getDataString());

        host.start(offer(AppInstallDialog.INSTALL, AppConst.APPINSTALL_VALUE_MARKET_GALAXY_APPS));
        host.press("OK");
        assertEquals("samsungapps://ProductDetail/com.example.remote", host.outside.get(host.outside.size() - 1).getDataString());

        // Installing the package gives it a main component, which the LAUNCH offer must start.
        ComponentName main = Phone.installApp("com.example.remote", 0);
        host.start(offer(AppInstallDialog.LAUNCH, AppConst.APPINSTALL_VALUE_MARKET_PLAY_STORE));
        host.press("OK");
        Intent launched = host.outside.get(host.outside.size() - 1);
        assertEquals(main, launched.getComponent());
        assertEquals("tv=7", launched.getStringExtra("spcdata"));

        // without the survey mode of the phone no usage is logged
        for (Intent broadcast : host.broadcasts()) {
            assertTrue(!"com.samsung.android.providers.context.log.action.USE_APP_FEATURE_SURVEY".equals(broadcast.getAction()));
        }
    }
}
