/*
 * Runs the TV setup prompt with a PIN the TV refuses and checks that setup gives up: the prompt
 * closes with a failure toast, and the TV never finishes the key exchange or is asked for its
 * info.
 */
package com.samsung.android.easysetup;

import com.samsung.android.easysetup.esmanager.ui.EzConActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;
import standin.TvStandIn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** TV setup with another PIN: the key exchange fails on the first try and on each retry. */
@RunWith(RobolectricTestRunner.class)
public class KeyExchangeTest {
    private final TvStandIn tv = new TvStandIn();
    private Host host;

    @Before
    public void setUp() {
        host = Host.phone(tv);
    }

    @Test
    public void anotherPinFailsTheKeyExchange() throws Exception {
        EzConActivity prompt = (EzConActivity) host.start(tv.prompt(1).putExtra("PIN", "1111"));
        host.press("Setup");

        // each retry replaces the refused link, and the last failure closes the prompt
        assertTrue(prompt.isDestroyed());
        assertTrue(host.toasts().contains("Could not send settings to Living Room TV."));
        assertFalse(tv.received.contains("setup: key exchange done"));
        // No tvinfo request shows that setup stopped before any settings were sent.
        assertTrue(SetupTest.tvRequests(tv, "tvinfo").isEmpty());
        assertFalse(host.toasts().contains("Settings sent to the TV."));
    }
}
