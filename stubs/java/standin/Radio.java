package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the phone's Bluetooth radio: Robolectric shadows (listed in robolectric.properties)
 * that join each RFCOMM socket, secure or insecure, to the TV stand-in in range at that address
 * serving that UUID, over a fresh pair of Robolectric's socket streams; connect() fails where no
 * TV serves them. Enabling the adapter broadcasts ACTION_STATE_CHANGED, as Android does.
 */
public class Radio {

    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject private BluetoothDevice realDevice;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            return socket(uuid);
        }

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
            return socket(uuid);
        }

        private BluetoothSocket socket(UUID uuid) {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            Socket shadow = Shadow.extract(socket);
            shadow.address = realDevice.getAddress();
            shadow.uuid = uuid;
            return socket;
        }
    }

    private static final AtomicInteger OPEN_LINKS = new AtomicInteger();

    /** How many links to a TV are connected and not yet closed. */
    public static int openLinks() {
        return OPEN_LINKS.get();
    }

    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {
        private String address;
        private UUID uuid;
        private final AtomicBoolean open = new AtomicBoolean();

        @Implementation
        protected void connect() throws IOException {
            TvStandIn tv = TvStandIn.inRange(address);
            if (tv == null || !tv.serves(uuid)) {
                throw new IOException("no device at " + address + " serves " + uuid);
            }
            super.connect();
            // what the phone writes reaches the TV at once, as on air
            PipedInputStream toTv = new PipedInputStream(8192);
            setOutputStream(new PipedOutputStream(toTv) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    super.write(b, off, len);
                    flush();
                }
            });
            open.set(true);
            OPEN_LINKS.incrementAndGet();
            tv.accept(uuid, toTv, getInputStreamFeeder());
        }

        /** Both ends see the end of their stream, as when a real link drops. */
        @Implementation
        protected void close() throws IOException {
            super.close();
            if (open.getAndSet(false)) {
                OPEN_LINKS.decrementAndGet();
            }
            getInputStreamFeeder().close();
            getOutputStream().close();
        }
    }

    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean enable() {
            boolean wasOn = isEnabled();
            super.enable();
            if (!wasOn) {
                // Android broadcasts STATE_TURNING_ON before STATE_ON; this shadow sends a single
                // change, straight from STATE_OFF to STATE_ON.
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
            }
            // Always true here, even when the adapter was already on; Android's enable() returns
            // false when turning on cannot start.
            return true;
        }
    }
}
