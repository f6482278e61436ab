/*
 * Opens the TV dialogs inside CommonDialogActivity, which picks the dialog by the class name in
 * its view extra, and checks their text, what their buttons do and how Home closes them. The Home
 * test feeds HomeWatcher's two reasons through a broadcast that the host delivers.
 */
package com.samsung.android.easysetup;

import android.app.Activity;
import android.content.Intent;

import com.samsung.android.easysetup.tvmanager.ui.NotSupportIRDialog;
import com.samsung.android.easysetup.tvmanager.ui.RegisterFailDialog;
import com.samsung.android.easysetup.utils.ui.CommonDialogParcelable;
import com.samsung.android.library.beaconmanager.Tv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

import standin.Host;
import standin.TvStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The IR and registration result dialogs, and their Home key. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private Host host;

    @Before
    public void setUp() {
        host = Host.phone(new TvStandIn());
    }

    private Intent dialog(Class<?> view) {
        // The view is named by its class name, and the activity builds the dialog from that
        // string.
        return new Intent(host.app, CommonDialogActivity.class).putExtra(CommonDialogActivity.EXTRA_VIEW_KEY, view.getName());
    }

    @Test
    public void irDialogShowsItsTextAndOkRunsTheCallback() {
        final AtomicBoolean positive = new AtomicBoolean();
        // The callback travels inside the parcelable under the Parcelable extra; only the OK side
        // is watched.
        CommonDialogParcelable cdp = new CommonDialogParcelable().setCallback(new CommonDialogParcelable.ICommonDialogCallback() {
            @Override
            public void runPositiveEvent() {
                positive.set(true);
            }

            @Override
            public void runNegativeEvent() {
            }
        });
        Activity activity = host.start(dialog(NotSupportIRDialog.class).putExtra("controltv", true).putExtra("Parcelable", cdp));
        // The controltv extra selects this text of the IR dialog.
        assertEquals("screen: Control the TV", host.screens().get(0));
        assertEquals("  message: Tap OK to control the TV from this phone.", host.screens().get(1));

        host.press("OK");

        assertTrue(positive.get());
        // OK both runs the callback and ends the activity.
        assertTrue(activity.isDestroyed());
    }

    @Test
    public void registerFailDialogTellsTheReason() {
        Tv tv = new Tv("Bedroom TV", "F4:7B:5E:00:00:03", null, null, null, null, null, null, 0, 1);
        // Reason 3 names the refusing TV from the DEVICE extra.
        host.start(dialog(RegisterFailDialog.class).putExtra("DEVICE", tv).putExtra("REASON", 3));
        assertTrue(host.screens().contains("  message: Bedroom TV refused the registration."));
        host.press("OK");

        host.start(dialog(RegisterFailDialog.class).putExtra("DEVICE", tv).putExtra("REASON", 4));
        assertTrue(host.screens().contains("  message: The TV has reached the maximum number of registered devices."));
        host.press("OK");

        // With no DEVICE extra, reason 1 still shows the generic message, so the dialog needs no
        // TV.
        host.start(dialog(RegisterFailDialog.class).putExtra("REASON", 1));
        assertTrue(host.screens().contains("  message: Could not register TV."));
    }

    @Test
    public void homeClosesTheDialogButALongPressDoesNot() {
        Activity activity = host.start(dialog(NotSupportIRDialog.class).putExtra("tv_remocon", true));
        assertTrue(host.screens().contains("screen: Use the TV remote"));

        // A long press of Home must leave the dialog up.
        host.send(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        assertFalse(activity.isFinishing());
        host.send(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        // A plain Home press closes and destroys it.
        assertTrue(activity.isDestroyed());
    }
}
