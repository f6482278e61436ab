/*
 * Sends the power-on broadcast for a known TV and checks three things: the TV is woken, the
 * handling service stops afterward, and Bluetooth ends up as it was. A request that arrives while
 * Bluetooth is changing state, or whose Bluetooth prompt is cancelled, is dropped without blocking
 * the next request.
 */
package com.samsung.android.easysetup;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import standin.Host;
import standin.Phone;
import standin.TvStandIn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Powering on a TV. */
@RunWith(RobolectricTestRunner.class)
public class PowerOnTest {
    private final TvStandIn tv = new TvStandIn();
    private Host host;

    @Before
    public void setUp() {
        host = Host.phone(tv);
    }

    private Intent powerOn() {
        // The address is sent in lowercase, and the TV is still found, as tv.woken shows.
        return new Intent("com.samsung.android.easysetup.tvmanager.TV_POWER_ON").putExtra("bd_address", tv.btMac.toLowerCase());
    }

    @Test
    public void wakesTheTvAndStops() {
        host.send(powerOn());

        assertTrue(tv.woken);
        assertTrue(host.services.isEmpty());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void turnsBluetoothBackOffWhenItTurnedItOn() {
        Phone.bluetooth(false);
        host.send(powerOn());

        assertTrue(tv.woken);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(host.services.isEmpty());
    }

    @Test
    public void aRequestDroppedWhileBluetoothChangesLeavesTheNextOneFree() {
        // Setting the shadow's state puts the adapter mid-transition without any real hardware
        // events.
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        // Bluetooth going off drops the request
        adapter.setState(BluetoothAdapter.STATE_TURNING_OFF);
        host.send(powerOn());
        assertTrue(host.services.isEmpty());
        // and so does the user's cancel of the prompt to turn it on
        adapter.setState(BluetoothAdapter.STATE_TURNING_ON);
        host.send(powerOn());
        host.send(new Intent("com.android.settings.CHINA_NAL_SECURITY_SCAN_CANCEL"));
        assertTrue(host.services.isEmpty());
        // Neither dropped request reached the TV.
        assertFalse(tv.woken);

        // The earlier requests left nothing behind, so this one wakes the TV.
        Phone.bluetooth(true);
        host.send(powerOn());
        assertTrue(tv.woken);
    }
}
