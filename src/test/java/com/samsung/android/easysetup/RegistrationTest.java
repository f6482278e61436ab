/*
 * Sends the register broadcast to the TV and reads the outcome from several places: the provider
 * table, the REGISTER_TV_COMPLETED broadcast, toasts, screens and the lines the TV received.
 * Success stores one row with the values the TV reports and ends with a RegistrationEnd line.
 * Refusals, a stale token and a silent TV each end with a message and no stored row. The handling
 * service stops once the outcome is known, and terminating the controls leaves the next
 * registration free to run.
 */
package com.samsung.android.easysetup;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.samsung.android.easysetup.tvmanager.register.RegisterControl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.Host;
import standin.TvStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Registering a TV, and the rules of the registration exchange. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * Also used by ProviderTest.
     */
    static final Uri TVS = Uri.parse("content://com.samsung.android.easysetup.registeredtv");
    private final TvStandIn tv = new TvStandIn();
    private Host host;

    @Before
    public void setUp() {
        host = Host.phone(tv);
    }

    private Intent register() {
        // The address is sent in lowercase and the name as TV, yet the stored row holds tv.btMac
        // and the TV's own name.
        return new Intent("com.samsung.android.easysetup.registertv").putExtra("btMac", tv.btMac.toLowerCase())
                .putExtra("deviceName", "TV");
    }

    private int storedTvs() {
        Cursor cursor = host.app.getContentResolver().query(TVS, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Returns the latest completion broadcast, or null if none was sent.
     */
    private Intent completed() {
        Intent last = null;
        for (Intent broadcast : host.broadcasts()) {
            if ("com.samsung.android.easysetup.broadcast.REGISTER_TV_COMPLETED".equals(broadcast.getAction())) {
                last = broadcast;
            }
        }
        return last;
    }

    @Test
    public void registeringStoresTheTvAndOffersItsRemote() {
        host.send(register());

        Cursor cursor = host.app.getContentResolver().query(TVS, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Living Room TV", cursor.getString(cursor.getColumnIndex("name")));
        assertEquals(tv.btMac, cursor.getString(cursor.getColumnIndex("bt")));
        assertEquals(tv.bleMac, cursor.getString(cursor.getColumnIndex("ble")));
        assertEquals(tv.wifiMac, cursor.getString(cursor.getColumnIndex("wifi")));
        assertEquals(tv.remoteKey, cursor.getString(cursor.getColumnIndex("btremotecon")));
        assertEquals("155", cursor.getString(cursor.getColumnIndex("allowedservice")));
        cursor.close();
        assertTrue(completed().getBooleanExtra("isSuccess", false));
        assertTrue(host.toasts().contains("Living Room TV is registered."));
        assertTrue(host.screens().contains("  message: The TV is registered. This phone has no IR remote, so it can't control the TV."));
        assertTrue(host.services.isEmpty());
        // Four lines reached the TV, and the last one ends the registration.
        assertEquals(4, tv.received.size());
        assertTrue(tv.received.get(3).startsWith("register: <RegistrationEnd"));
    }

    @Test
    public void refusalsShowTheirReason() {
        tv.refuseWith = "ERR_REJECTED";
        host.send(register());
        assertTrue(host.screens().contains("  message: TV refused the registration."));
        // The failure broadcast sets isSuccess to false; the default of true makes a missing extra
        // fail the check.
        assertEquals(false, completed().getBooleanExtra("isSuccess", true));
        // The refusal is answered with an abort, the second line the TV receives.
        assertTrue(tv.received.get(1).startsWith("register: <RegistrationAbort"));

        tv.refuseWith = "ERR_LISTFULL";
        host.send(register());
        // A full list gets its own message, distinct from a plain refusal.
        assertTrue(host.screens().contains("  message: The TV has reached the maximum number of registered devices."));
        assertEquals(0, storedTvs());
        assertTrue(host.services.isEmpty());
    }

    @Test
    public void staleTokenAbortsTheRegistration() {
        // A skew of -1 makes the TV's token stale, and the phone aborts instead of storing the TV.
        tv.tokenSkew = -1;
        host.send(register());

        assertTrue(tv.received.get(1).startsWith("register: <RegistrationAbort"));
        assertTrue(host.screens().contains("  message: Could not register TV."));
        assertEquals(0, storedTvs());
    }

    @Test
    public void aRegistrationAfterTheControlsWereTerminatedRuns() {
        tv.silent = true;
        host.send(register());
        // Terminating through a new RegisterControl clears the pending silent registration, so the
        // next request runs to the end.
        new RegisterControl(host.app).terminate();

        tv.silent = false;
        host.send(register());
        assertEquals(1, storedTvs());
        assertTrue(completed().getBooleanExtra("isSuccess", false));
    }

    @Test
    public void silentTvTimesOut() {
        tv.silent = true;
        host.send(register());
        // The service stays up while it waits on the silent TV.
        assertEquals(1, host.services.size());

        // After 131 seconds the registration's wait is over, the failure message shows and the
        // service stops.
        host.advance(Duration.ofSeconds(131));

        assertTrue(host.screens().contains("  message: Could not register TV."));
        assertTrue(host.services.isEmpty());
    }
}
