/*
 * Runs the client side of an RFComm connect on its own thread and hands the connected socket back
 * to its RFCommManager. startConnect cancels any earlier attempt, then starts a ConnectThread.
 * That thread builds a secure or insecure socket to RFCommManager.default_uuid, as
 * EzConnectionManagerCore's security flag says, and blocks in connect. On success it calls the
 * manager's onConnected before manageConnectedSocket, so the EKE channel exists before the receive
 * thread starts reading. On failure it reports through EzConnectionManagerCore and closes the
 * socket.
 */
package com.samsung.android.easysetup.esmanager.control;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.samsung.android.easysetup.esmanager.util.BTUtils;
import com.samsung.android.easysetup.utils.DLog;

import java.io.IOException;

public class RFCommClient {


    private final RFCommManager mRFCommManager;

    public RFCommClient(RFCommManager manager) {
        mRFCommManager = manager;
    }

    /**
     * Only the latest attempt is kept; both stopConnect and a new startConnect cancel it through
     * this field.
     */
    ConnectThread mConnectThread = null;

    public void startConnect(BluetoothDevice item, boolean isSecure) {
        if (mConnectThread != null) {
            mConnectThread.cancel();
        }
        mConnectThread = new ConnectThread(item, isSecure);
        mConnectThread.start();
    }

    public void stopConnect() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
    }


    class ConnectThread extends Thread {
        private static final String TAG = "RFCommClient";
        private BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        public ConnectThread(BluetoothDevice device, boolean isSecure) {
            mmDevice = device;
        }

        @Override
        public void run() {
            try {
                // Connect the device through the socket. This will block
                // until it succeeds or throws an exception
                DLog.i(TAG, "ConnectThread", "start...rfcomm connect isSecure:  " + EzConnectionManagerCore.getInstance().getRFCommSecurity());
                setName("RFCommConnect-");
                if (EzConnectionManagerCore.getInstance().getRFCommSecurity())

                    mmSocket = mmDevice.createRfcommSocketToServiceRecord(RFCommManager.default_uuid);
                else
                    mmSocket = mmDevice.createInsecureRfcommSocketToServiceRecord(RFCommManager.default_uuid);

                // A null socket is reported with cutChannel true, and no connect is tried.
                if (mmSocket == null) {
                    DLog.e(TAG, "ConnectThread", "mmSocket is null: Fail to BT Connection");
                    EzConnectionManagerCore.getInstance().onError("failed to connect..", true);
                    return;
                }
                // Blocks until the link is up or fails with IOException; a close from cancel on
                // another thread also ends the wait this way.
                mmSocket.connect();

                BTUtils.getInstance().getBluetoothAdapter().cancelDiscovery();
                DLog.d(TAG, "ConnectThread", "bt connecting...");
            } catch (IOException connectException) {
                // Unable to connect; close the socket and get out
                DLog.e(TAG, "ConnectThread", "bt connecting failed... : " + connectException);
                BTUtils.getInstance().getBluetoothAdapter().cancelDiscovery();
                // The exception message goes to onConnectionFailed, and the socket is closed and
                // cleared so that a later cancel finds nothing to close.
                EzConnectionManagerCore.getInstance().onConnectionFailed(connectException.getMessage());
                try {
                    if (mmSocket != null) {
                        mmSocket.close();
                    }
                } catch (IOException closeException) {
                    DLog.e(TAG, "ConnectThread", "closeException: " + closeException);
                } finally {
                    mmSocket = null;
                }
                return;
            }
            // Only a successful connect reaches here, and it goes on with mmSocket still set.
            mRFCommManager.onConnected();
            mRFCommManager.manageConnectedSocket(mmSocket, false);
        }


        /**
         * Will cancel an in-progress connection, and close the socket
         */
        public void cancel() {
            // If this is called before run creates the socket, mmSocket is still null and nothing
            // is closed.
            try {
                if (mmSocket != null) {
                    mmSocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                mmSocket = null;
            }
        }
    }
}
