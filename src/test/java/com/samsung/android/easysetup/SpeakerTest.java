/*
 * Runs the speaker setup flow on a Robolectric host and then checks the SpeakerAppDownloadDialog
 * it opens. A Soundbar prompt is started and Setup is pressed; the tests then check the toast, the
 * Wi-Fi details sent to the speaker, and the extras of the dialog that follows. The last test
 * starts that dialog directly to see where its OK button leads. setUp gives each test a fresh
 * Host, and Host's constructor resets the phone, so installing the app or holding a store page
 * takes effect only when done before the prompt is started.
 */
package com.samsung.android.easysetup;

import android.app.Activity;
import android.content.Intent;

import com.samsung.android.easysetup.esmanager.ui.SpeakerAppDownloadDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;
import standin.Phone;
import standin.StorePage;
import standin.TvStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Speaker setup, and the speaker app offer. */
@RunWith(RobolectricTestRunner.class)
public class SpeakerTest {
    private static final String APP = "com.samsung.roomspeaker";
    private final TvStandIn speaker = new TvStandIn();
    private Host host;

    @Before
    public void setUp() {
        // The toast texts and the dialog's deviceName extra checked below expect this model name.
        speaker.modelName = "Soundbar";
        host = Host.phone(speaker);
    }

    private void installSpeakerApp() {
        Phone.installApp(APP, 0);
    }

    /**
     * Searches from the newest activity back, so it returns the latest instance of cls even if
     * that instance is already finishing, or null if none was created. The second test relies on
     * this to pick up the second dialog rather than the first.
     */
    private Activity opened(Class<?> cls) {
        for (int i = host.activities.size() - 1; i >= 0; i--) {
            if (cls.isInstance(host.activities.get(i).get())) {
                return host.activities.get(i).get();
            }
        }
        return null;
    }

    @Test
    public void speakerSetupSendsWifiThenOffersTheInstalledApp() throws Exception {
        installSpeakerApp();
        host.start(speaker.prompt(3).putExtra("NEED_SA_INFO", false));
        host.press("Setup");

        assertTrue(host.toasts().contains("Settings sent to Soundbar."));
        // The first mobileinfo request the speaker received must carry this passphrase in its
        // wificon object.
        assertEquals("correct horse battery",
                SetupTest.tvRequests(speaker, "mobileinfo").get(0).getJSONObject("wificon").getString("passphrase"));
        // With the app installed the dialog gets type 2, which the third test shows as the screen
        // that opens the app.
        Intent offer = opened(SpeakerAppDownloadDialog.class).getIntent();
        assertEquals(2, offer.getIntExtra("dialogType", 0));
        assertEquals(APP, offer.getStringExtra("packageName"));
        assertEquals("Soundbar", offer.getStringExtra("deviceName"));
        assertTrue(offer.getBooleanExtra("marketName", false));
    }

    @Test
    public void withoutTheAppTheOfferFollowsTheStore() {
        host.start(speaker.prompt(3).putExtra("NEED_SA_INFO", false));
        host.press("Setup");

        assertTrue(host.toasts().contains("Settings sent to Soundbar."));
        Activity offer = opened(SpeakerAppDownloadDialog.class);
        // With no app installed and no store page held, the dialog gets no type and closes itself.
        assertFalse(offer.getIntent().hasExtra("dialogType"));
        assertTrue(offer.isFinishing());

        StorePage.hold(APP);
        host.start(speaker.prompt(3).putExtra("NEED_SA_INFO", false));
        host.press("Setup");
        // opened returns the newest dialog, so this is the one from the second Setup. After
        // StorePage.hold it gets type 1, the install offer, and stays open.
        Activity install = opened(SpeakerAppDownloadDialog.class);
        assertEquals(1, install.getIntent().getIntExtra("dialogType", 0));
        assertFalse(install.isFinishing());
    }

    private Intent offer(int type, boolean googleMarket) {
        return new Intent(host.app, SpeakerAppDownloadDialog.class).putExtra("packageName", APP)
                .putExtra("appName", "Multiroom").putExtra("deviceName", "Soundbar")
                .putExtra("dialogType", type).putExtra("marketName", googleMarket);
    }

    @Test
    public void okOpensTheStorePageOrTheApp() {
        host.start(offer(1, true));
        assertTrue(host.screens().contains("  message: Install Multiroom to use Soundbar. Multiroom is free on the store."));
        host.press("OK");
        // The last entry of host.outside is the newest intent the app sent to another app. With
        // marketName true, OK opens a market: URI; with false it opens the samsungapps: URI
        // checked below.
        assertEquals("market://details?id=" + APP, host.outside.get(host.outside.size() - 1).getDataString());

        host.start(offer(1, false));
        host.press("OK");
        assertEquals("samsungapps://ProductDetail/" + APP, host.outside.get(host.outside.size() - 1).getDataString());

        installSpeakerApp();
        host.start(offer(2, true));
        assertTrue(host.screens().contains("screen: Open Multiroom"));
        host.press("OK");
        // For type 2, OK launches the app itself, so the intent names the app's package instead of
        // carrying a store URI.
        assertEquals(APP, host.outside.get(host.outside.size() - 1).getComponent().getPackageName());
    }
}
