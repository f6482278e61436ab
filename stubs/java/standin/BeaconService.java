package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.os.RemoteException;

import com.samsung.android.library.beaconmanager.IBleProxyCallback;
import com.samsung.android.library.beaconmanager.IBleProxyService;
import com.samsung.android.library.beaconmanager.IBleProxyTvCallback;
import com.samsung.android.library.beaconmanager.Tv;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the beacon service of another app that BleScanManager binds. It keeps the TV and
 * scan callbacks registered with it, relays each advertisement it is given to the scan callbacks
 * whose filter matches the advertisement's manufacturer data under their mask (hex strings, the
 * mask's set bits compared), relays each TV it is given, and answers its version.
 */
public class BeaconService extends IBleProxyService.Stub {
    public static final ComponentName COMPONENT = new ComponentName("com.samsung.android.beaconmanager",
            "com.samsung.android.beaconmanager.BeaconService");
    public int version = 3;
    private final List<IBleProxyTvCallback> mTvCallbacks = new CopyOnWriteArrayList<>();
    private final Map<IBleProxyCallback, byte[][]> mScanCallbacks = new ConcurrentHashMap<>();

    /** Lets Robolectric bind this service for its component. */
    public BeaconService bindable() {
        ShadowApplication app = Shadow.extract(RuntimeEnvironment.getApplication());
        app.setComponentNameAndServiceForBindService(COMPONENT, this);
        return this;
    }

    @Override
    public void registerTvCallback(IBleProxyTvCallback callback, int option) {
        mTvCallbacks.add(callback);
    }

    @Override
    public void unregisterTvCallback(IBleProxyTvCallback callback) {
        mTvCallbacks.remove(callback);
    }

    @Override
    public void registerScanCallback(IBleProxyCallback callback, String packageName, String filter, String mask) {
        mScanCallbacks.put(callback, new byte[][] {bytes(filter), bytes(mask)});
    }

    @Override
    public void unregisterScanCallback(IBleProxyCallback callback) {
        mScanCallbacks.remove(callback);
    }

    @Override
    public int getBeaconManagerVersion() {
        return version;
    }

    public void advertise(ScanResult result) throws RemoteException {
        byte[] data = null;
        if (result.getScanRecord() != null && result.getScanRecord().getManufacturerSpecificData().size() > 0) {
            data = result.getScanRecord().getManufacturerSpecificData().valueAt(0);
        }
        for (Map.Entry<IBleProxyCallback, byte[][]> entry : mScanCallbacks.entrySet()) {
            if (matches(data, entry.getValue()[0], entry.getValue()[1])) {
                entry.getKey().onScanResultCallback(result);
            }
        }
    }

    /** An advertisement from 11:22:33:44:55:66 with this manufacturer data (hex). */
    public static ScanResult advertisement(String hex) {
        byte[] data = bytes(hex);
        byte[] record = new byte[data.length + 4];
        record[0] = (byte) (data.length + 3);
        record[1] = (byte) 0xff; // manufacturer specific data
        record[2] = 0x75;
        System.arraycopy(data, 0, record, 4, data.length);
        // The signal strength and timestamp are fixed here, whereas a scan on a device reports
        // measured values.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66"),
                ScanRecord.parseFromBytes(record), -40, 0);
    }

    public void offerTv(Tv tv) throws RemoteException {
        for (IBleProxyTvCallback callback : mTvCallbacks) {
            callback.onScanRegisteredTv(tv);
        }
    }

    private static boolean matches(byte[] data, byte[] filter, byte[] mask) {
        if (data == null || data.length < filter.length) {
            return false;
        }
        for (int i = 0; i < filter.length; i++) {
            int m = i < mask.length ? mask[i] : 0xff;
            if ((data[i] & m) != (filter[i] & m)) {
                return false;
            }
        }
        return true;
    }

    private static byte[] bytes(String hex) {
        byte[] out = new byte[hex == null ? 0 : hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
