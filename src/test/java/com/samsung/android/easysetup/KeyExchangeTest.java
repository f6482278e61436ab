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

/**
 * Job 1 with another PIN. Apart from SetupTest: the retry's link to the TV can outlive the closed
 * prompt in the app's statics, and a later setup in the same process would meet it.
 */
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

        // the retry drops the refused link, and the prompt closes with it
        assertTrue(prompt.isDestroyed());
        assertFalse(tv.received.contains("setup: key exchange done"));
        assertTrue(SetupTest.tvRequests(tv, "tvinfo").isEmpty());
        assertFalse(host.toasts().contains("Settings sent to the TV."));
    }
}
