/*
 * Checks BleScanManager against a bound BeaconService: registering callbacks, relaying only
 * matching advertisements and registered TVs, and relaying nothing once the callbacks are
 * unregistered.
 */
package com.samsung.android.easysetup;

import android.bluetooth.le.ScanResult;

import com.samsung.android.library.beaconmanager.BleScanManager;
import com.samsung.android.library.beaconmanager.IBleProxyCallback;
import com.samsung.android.library.beaconmanager.IBleProxyTvCallback;
import com.samsung.android.library.beaconmanager.Tv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import standin.BeaconService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The beacon service client that other code makes. */
@RunWith(RobolectricTestRunner.class)
public class BeaconClientTest {

    @Test
    public void relaysWhatMatchesUntilUnregistered() throws Exception {
        BeaconService service = new BeaconService().bindable();
        final List<ScanResult> scans = new ArrayList<>();
        final List<Tv> tvs = new ArrayList<>();
        IBleProxyCallback scanCallback = new IBleProxyCallback.Stub() {
            @Override
            public void onScanResultCallback(ScanResult result) {
                scans.add(result);
            }
        };
        IBleProxyTvCallback tvCallback = new IBleProxyTvCallback.Stub() {
            @Override
            public void onScanRegisteredTv(Tv tv) {
                tvs.add(tv);
            }
        };

        BleScanManager manager = new BleScanManager(RuntimeEnvironment.getApplication());
        // The bind completes on the main looper, so the looper is idled before any callback is
        // registered.
        ShadowLooper.idleMainLooper();
        assertTrue(manager.registerTvCallback(tvCallback, 0));
        // The same callback a second time is refused, so a callback is held at most once.
        assertFalse(manager.registerTvCallback(tvCallback, 0));
        assertTrue(manager.registerScanCallback(scanCallback, "com.example", "420a01", "ff00ff"));
        // Differs from the pattern only in its middle byte, which the mask clears, so it matches.
        ScanResult matching = BeaconService.advertisement("42770109");
        service.advertise(matching);
        // Differs in the last byte, which the mask keeps, so it must not reach the callback.
        service.advertise(BeaconService.advertisement("420a02"));
        Tv tv = new Tv("Living Room TV", "F4:7B:5E:A1:B2:C3", null, null, null, null, null, null, 0, 1);
        service.offerTv(tv);
        assertEquals(1, scans.size());
        // The relayed result is the same ScanResult object, not a rebuilt one.
        assertSame(matching, scans.get(0));
        assertEquals(1, tvs.size());
        assertEquals(3, manager.getBeaconManagerVersion());

        assertTrue(manager.unregisterTvCallback(tvCallback));
        assertTrue(manager.unregisterScanCallback(scanCallback));
        // After unregistering, the same advertisement and TV must not be relayed again.
        service.advertise(matching);
        service.offerTv(tv);
        assertEquals(1, scans.size());
        assertEquals(1, tvs.size());
    }
}
