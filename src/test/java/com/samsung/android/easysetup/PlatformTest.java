/*
 * Runs a full setup with system properties set that turn on the China security policy, the
 * brand-replacement label and survey mode. It then checks what each of these changes: the account
 * option's label, a receiver registered for the security scan's cancel action, Bluetooth restored
 * afterward, and a survey log broadcast.
 */
package com.samsung.android.easysetup;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.app.AlertDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import standin.Host;
import standin.Phone;
import standin.TvStandIn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The phone vendor's features that change the setup: a China or Japan model, and survey mode. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    /**
     * Key and value pairs, read two at a time; both loops rely on an even length.
     */
    private static final String[] FEATURES = {"CscFeature_Common_ConfigLocalSecurityPolicy", "ChinaNalSecurity",
            "CscFeature_Common_ReplaceSecBrandAsGalaxy", "TRUE", "SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE", "true"};

    @BeforeClass
    public static void setFeatures() {
        for (int i = 0; i < FEATURES.length; i += 2) {
            System.setProperty(FEATURES[i], FEATURES[i + 1]);
        }
    }

    /**
     * Cleared after the class so the properties don't leak into other test classes run in the same
     * JVM.
     */
    @AfterClass
    public static void clearFeatures() {
        for (int i = 0; i < FEATURES.length; i += 2) {
            System.clearProperty(FEATURES[i]);
        }
    }

    @Test
    public void chinaModelWaitsForBluetoothAndSurveyModeLogsTheSetup() {
        TvStandIn tv = new TvStandIn();
        Host host = Host.phone(tv);
        // Bluetooth starts off, so the setup has to turn it on.
        Phone.bluetooth(false);
        host.start(tv.prompt(1));
        assertTrue(host.screens().contains("  option: [x] Galaxy account - tv.owner@example.com"));

        host.dialogs().get(0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        boolean waitsForCancel = false;
        // Checked after the positive button, so the scan sees receivers that the accepted setup
        // registered.
        for (ShadowApplication.Wrapper receiver : ((ShadowApplication) Shadow.extract(host.app)).getRegisteredReceivers()) {
            waitsForCancel |= receiver.getIntentFilter().hasAction("com.android.settings.CHINA_NAL_SECURITY_SCAN_CANCEL");
        }
        assertTrue(waitsForCancel);
        host.idle();

        assertTrue(host.toasts().contains("Settings sent to the TV."));
        // turned on for the setup, so turned off after it
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        boolean logged = false;
        for (Intent broadcast : host.broadcasts()) {
            ContentValues data = broadcast.getParcelableExtra("data");
            // The survey log is found by the feature and extra values inside the data extra,
            // whatever the broadcast's action.
            logged |= data != null && "TVSU".equals(data.getAsString("feature"))
                    && "TV OOBE Setup accepted".equals(data.getAsString("extra"));
        }
        assertTrue(logged);
    }
}
