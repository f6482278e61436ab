/*
 * Owns the RFComm link state and serves as MessageManager's byte transporter beneath the EKE
 * channel. startClientMode sets the status to CLIENT and starts a connect through RFCommClient.
 * When that connects, onConnected builds an EKEChannel from the stored PIN and installs it as
 * MessageManager's transporter, with this object as its real transporter; manageConnectedSocket
 * then starts a ConnectedThread. Incoming bytes flow from that thread into the EKE channel, and
 * outgoing bytes come back through sendMessageInByte to the thread's output stream. stop,
 * stopConnected and stopConnect clear the transporter and cancel threads; a ConnectedThread that
 * ends without being cancelled reports a disconnect.
 */
package com.samsung.android.easysetup.esmanager.control;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.IntentFilter;

import com.samsung.android.easysetup.esmanager.message.ByteFormatMessage;
import com.samsung.android.easysetup.esmanager.message.EKEChannel;
import com.samsung.android.easysetup.esmanager.message.MessageManager;
import com.samsung.android.easysetup.esmanager.util.BTUtils;
import com.samsung.android.easysetup.esmanager.util.Configuration;
import com.samsung.android.easysetup.esmanager.util.SideWorkingQueue;
import com.samsung.android.easysetup.utils.DLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

public class RFCommManager implements MessageManager.Transporter {
    private static final String TAG = "RFCommManager";
    public static final String NAME = "EzConMgr";
    public static final UUID TV_INUSE_INSECURE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * ConnectThread passes this to both the secure and the insecure socket factory; because it is
     * a non-final static, a change applies to every later connect attempt.
     */
    public static UUID default_uuid = TV_INUSE_INSECURE_UUID;

    public static final UUID INSECURE_UUID = UUID.fromString("fa83c0d0-afac-10de-8b1a-ac14000011bb");
    public static final UUID SECURE_UUID = UUID.fromString("fa83c0d0-afac-de10-1a8b-ac140000bb11");

    enum ServiceStatus {IDLE, SERVER, CLIENT}

    ;
    /**
     * Matches device-found broadcasts; the static block below adds UUID, discovery start and
     * finish, and scan-mode changes.
     */
    private static IntentFilter		sBtfilter	= new IntentFilter(BluetoothDevice.ACTION_FOUND);
    /**
     * The receive thread of the current link; sendData writes through it, so while it is null
     * every send returns false.
     */
    ConnectedThread                 mConnectedThread	= null;
    private RFCommClient            mClient		    = new RFCommClient(this);
    /**
     * Becomes CLIENT in startClientMode and IDLE in stopClientMode; onConnected reads it to pick
     * the client or server EKE role.
     */
    private ServiceStatus           mStatus		    = ServiceStatus.IDLE;
    /**
     * Read only when onConnected builds the EKE channel, so a PIN set later applies from the next
     * link.
     */
    private String                  PIN			    = "";
    /**
     * Rebuilt on each connect; ConnectedThread reads this field for every received chunk.
     */
    private EKEChannel ekeChannel = null;

    static {
        sBtfilter.addAction(BluetoothDevice.ACTION_UUID);
        sBtfilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        sBtfilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        sBtfilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
    }


    public boolean isRunning() {
        return mStatus != ServiceStatus.IDLE;
    }

    public boolean isServer() {
        return mStatus == ServiceStatus.SERVER;
    }

    public boolean isClient() {
        DLog.d(TAG,"isClient",(mStatus == ServiceStatus.CLIENT)+"");
        return mStatus == ServiceStatus.CLIENT;
    }

    /**
     * Closes the data connection first, whatever the status. SERVER and IDLE need no further step;
     * CLIENT also cancels a pending connect and returns to IDLE.
     */
    public void stop() {
        stopConnected();

        switch (mStatus) {
            case SERVER:
                break;
            case CLIENT:
                DLog.d(TAG, "stop", "RFComm.. clnt..");
                stopConnect();
                stopClientMode();
                break;
        }
    }

    public void setPIN(String pin) {
        PIN = pin;
    }

    /**
     * The EKE handshake finishing, not the socket connect, is what reports the link as connected
     * to EzConnectionManagerCore; handshake errors are sent on as connection failures.
     */
    private EKEChannel.OnEKEEventListener onEKEEventListener = new EKEChannel.OnEKEEventListener() {
        @Override
        public void onReady() {
            EzConnectionManagerCore.getInstance().onRFCommConnected();
        }

        @Override
        public void onError(String errMsg) {
            EzConnectionManagerCore.getInstance().onConnectionFailed(errMsg);
        }
    };

    public void startClientMode(String address) {
        DLog.d(TAG, "startClientMode", "");

        // Bluetooth is switched on and the status set to CLIENT before the device lookup, so stop
        // treats the manager as a client even when no connect starts.
        BTUtils.getInstance().turnBT(true);
        mStatus = ServiceStatus.CLIENT;
        // Upper-casing lets a lower-case address pass getRemoteDevice, which accepts only
        // upper-case hex digits.
        BluetoothDevice dev = BTUtils.getInstance().getBluetoothAdapter().getRemoteDevice(address.toUpperCase());
        if (dev != null) {
            startConnect(dev, EzConnectionManagerCore.getInstance().getRFCommSecurity());
        }
    }

    public void stopClientMode() {
        mStatus = ServiceStatus.IDLE;
    }

    public void onConnected() {
        DLog.d(TAG, "onConnected", "RFComm connected!");
        // From here on, MessageManager sends go through the EKE channel, which hands its bytes to
        // sendMessageInByte in this class.
        ekeChannel = new EKEChannel(PIN, EzConnectionManagerCore.getInstance().getMessageManager(), onEKEEventListener);

        EzConnectionManagerCore.getInstance().getMessageManager().setTransporter(ekeChannel);
        ekeChannel.setRealTransporter(this);

        if (isClient()) {
            // The client starts the handshake 250 ms after connect, on SideWorkingQueue; in any
            // other status the channel is only switched to server mode, and nothing is sent here.
            SideWorkingQueue.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DLog.d(TAG, "onConnected", "run");
                    ekeChannel.sendSetupAndHello();
                }
            }, 250l);
        } else {
            ekeChannel.setServerMode(true);
        }
    }


    /**
     * Sends the same report that a ConnectedThread gives when it ends without being cancelled.
     */
    public void onDisconnected() {
        DLog.d(TAG, "onDisconnected", "");
        EzConnectionManagerCore.getInstance().onRFCommDisconnected();
    }

    /**
     * Only one receive thread is kept; an existing one is cancelled and its socket closed first,
     * keeping the transporter that onConnected just set.
     */
    public void manageConnectedSocket(BluetoothSocket socket, boolean isServer) {
        DLog.d(TAG, "manageConnectedSocket", "");
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
        }
        mConnectedThread = new ConnectedThread(socket, isServer);
        mConnectedThread.start();

    }

    public void stopConnected() {
        DLog.d(TAG, "stopConnected", "");
        // The transporter is cleared before the thread is cancelled, so MessageManager holds no
        // transporter for the link being closed.
        EzConnectionManagerCore.getInstance().getMessageManager().setTransporter(null);
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /** Sends data to the remote device */
    public boolean sendData(byte[] bytes) {
        // Returns false when no receive thread exists or bytes is null; otherwise it returns the
        // result of the stream write.
        return mConnectedThread != null && bytes != null ? mConnectedThread.write(bytes) : false;
    }

    protected void startConnect(BluetoothDevice item, boolean isSecure) {
        DLog.d(TAG, "startConnect", "");
        // The receive thread of an earlier link, as on a retry, is stopped first.
        stopConnected();
        mClient.startConnect(item, isSecure);
    }

    protected void stopConnect() {
        DLog.d(TAG, "stopConnect", "");
        // Clears the transporter, as stopConnected does, and then cancels any pending connect
        // attempt.
        EzConnectionManagerCore.getInstance().getMessageManager().setTransporter(null);
        mClient.stopConnect();
    }

    @Override
    public boolean sendMessageInByte(byte[] rfData) {
        boolean result = sendData(rfData);
        DLog.d(TAG,"sendMessageInByte","RF data "+rfData.length+ " "+ result );
        return result;
    }

    class ConnectedThread extends Thread {

        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        /**
         * Caps one read; a longer burst arrives over several reads, and each is passed on
         * separately.
         */
        private static final int RECV_BUFF_SIZE = 4096;
        /**
         * Volatile because cancel runs on a different thread from run, which reads the flag after
         * its loop ends.
         */
        private volatile boolean mCancelled = false;

        public ConnectedThread(BluetoothSocket socket, boolean isNew) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the input and output streams, using temp objects because
            // member streams are final
            try {
                // If getting a stream fails, it stays null. A null input stream makes run end at
                // once and, unless the thread was cancelled, report a disconnect.
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                DLog.e(TAG, "ConnectedThread", "mmInStream is null");
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run() {
            byte[] buffer = new byte[RECV_BUFF_SIZE];
            int bytes = 0;

            DLog.i(TAG, "ConnectedThread.run", "start Rx tread");
            setName("ConnectedThread-" + mmSocket.toString());
            // Keep listening to the InputStream while connected
            while (true) {
                try {
                    if (mmInStream == null) {
                        DLog.e(TAG, "ConnectedThread.run", "mmInStream is null");
                        break;
                    }
                    // Read from the InputStream
                    bytes = mmInStream.read(buffer);
                    // -1 is end of stream, as when the peer closes the link.
                    if (bytes == -1) {
                        break;
                    }
                } catch (IOException e) {
                    DLog.e(TAG, "ConnectedThread.run", "It is not problem: mmInStream read: IOException  " + e);
                    break;
                } catch (Exception e) {
                    DLog.e(TAG, "ConnectedThread.run", "mmInStream read: Exception  " + e);
                    break;
                }

                // A failure while handling the received bytes does not end the connection
                try {
                    if (Configuration.DEBUG) {
                        DLog.s(TAG, "ConnectedThread.run", "incoming size:" + bytes);
                        DLog.s(TAG, "ConnectedThread.run", "in:" + ByteFormatMessage.getLogHexString(buffer, 0, bytes));
                    }
                    // Pass the obtained bytes to the EKE channel
                    ByteFormatMessage byteFormatMessage = ByteFormatMessage.createBFMessage(Arrays.copyOf(buffer, bytes));
                    // If ekeChannel is not yet set, the resulting exception is caught below and
                    // this chunk is dropped.
                    ekeChannel.onDataRecved(byteFormatMessage);
                } catch (Exception e) {
                    DLog.e(TAG, "ConnectedThread.run", "createBFMessage: Exception  " + e);
                }

            }
            // The input stream, output stream and socket are closed in separate try blocks, so a
            // failure on one still lets the others close.
            try {
                if (mmInStream != null) {
                    mmInStream.close();
                } else
                    DLog.e(TAG, "ConnectedThread.run", "mmInStream is null");
            } catch (Exception e) {
                DLog.e(TAG, "ConnectedThread.run", "mmInStream close: Exception  " + e);
            }
            try {
                if (mmOutStream != null)
                    mmOutStream.close();
            } catch (Exception e) {
                DLog.e(TAG, "ConnectedThread.run", "mmOutStream close: Exception  " + e);
            }
            try {
                mmSocket.close();
            } catch (Exception e) {
                DLog.e(TAG, "ConnectedThread.run", "mmSocket close: Exception  " + e);
            }
            // A thread that the manager cancelled, to stop or replace it, ends silently.
            if (!mCancelled) {
                EzConnectionManagerCore.getInstance().onRFCommDisconnected();
            }
            DLog.i(TAG, "ConnectedThread.run", "end Rx tread");
        }

        /* Sends data to the remote device */
        public boolean write(byte[] bytes) {
            boolean isSuccess = false;
            try {

                if (Configuration.DEBUG) {
                    DLog.s(TAG, "ConnectedThread.write", "out:" + ByteFormatMessage.getLogHexString(bytes, 0, bytes.length));
                }
                // Runs on the caller's thread, not the receive thread; only an IOException turns
                // into false.
                mmOutStream.write(bytes);
                isSuccess = true;
            } catch (IOException e) {
                DLog.e(TAG, "ConnectedThread.write", "IOException  " + e);
            }
            return isSuccess;
        }

        /* Shuts down the connection */
        public void cancel() {
            // Set before closing, so when the closed socket ends run's blocking read, run already
            // sees it and skips the disconnect report.
            mCancelled = true;
            try {
                mmSocket.close();
            } catch (IOException e) {
                DLog.e(TAG, "ConnectedThread.cancel", "IOException  " + e);
            }
        }
    }


}
