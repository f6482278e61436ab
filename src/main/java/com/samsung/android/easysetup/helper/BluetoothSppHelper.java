/*
 * Runs one RFCOMM client link: connect creates the socket and starts a thread that connects and
 * then reads until the stream ends, while write sends on the caller's thread. mState and mSocket
 * are shared between the caller and that thread, and setState is the one place they change
 * together, reporting each real change to the listener. A link goes DISCONNECTED, CONNECTING,
 * CONNECTED, then back to DISCONNECTED whether the connect fails, the peer closes or disconnect
 * closes the socket, and only then can connect be called again.
 */
package com.samsung.android.easysetup.helper;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.samsung.android.easysetup.utils.DLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * One SPP (RFCOMM) link to a service of a device. It connects and then reads on its own thread;
 * the listener sees the BluetoothProfile states and each read, on that thread.
 */
public class BluetoothSppHelper {
    private static final String TAG = "BluetoothSppHelper";
    private static final int RECV_BUFF_SIZE = 4096;

    public interface IBluetoothSppListener {
        void onConnectionStateChanged(int prevState, int state);
        void onDataReceived(byte[] data);
        void onDataSent(int bytes);
    }

    private Context mContext;
    private IBluetoothSppListener mListener;
    private BluetoothSocket mSocket = null;
    private int mState = BluetoothProfile.STATE_DISCONNECTED;

    public BluetoothSppHelper(Context context, IBluetoothSppListener listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * Returns false when a link is already up or the socket can't be made; otherwise the
     * connection goes on in the background.
     */
    public synchronized boolean connect(BluetoothDevice device, UUID uuid) {
        // Any state but DISCONNECTED refuses, covering a link in progress as well as one up; only
        // runLink sets DISCONNECTED again, so a second connect is refused until the first thread
        // ends.
        if (device == null || uuid == null || mState != BluetoothProfile.STATE_DISCONNECTED) {
            DLog.e(TAG, "connect", "invalid request, state:" + mState);
            return false;
        }
        final BluetoothSocket socket;
        try {
            socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
        } catch (IOException e) {
            DLog.e(TAG, "connect", "create socket: " + e);
            return false;
        }
        // The socket and CONNECTING are set before the thread starts and under this method's lock,
        // so a concurrent connect sees the new state; the CONNECTING report itself runs on the
        // caller's thread with the lock held.
        mSocket = socket;
        setState(BluetoothProfile.STATE_CONNECTING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                runLink(socket);
            }
        }, TAG).start();
        return true;
    }

    private void runLink(BluetoothSocket socket) {
        try {
            // Blocks until the link is up or fails; a disconnect that closes the socket meanwhile
            // also ends it here with an IOException.
            socket.connect();
        } catch (IOException e) {
            DLog.e(TAG, "runLink", "connect failed: " + e);
            close(socket);
            setState(BluetoothProfile.STATE_DISCONNECTED);
            return;
        }
        setState(BluetoothProfile.STATE_CONNECTED);

        byte[] buffer = new byte[RECV_BUFF_SIZE];
        try {
            InputStream in = socket.getInputStream();
            int bytes;
            while ((bytes = in.read(buffer)) != -1) {
                // Read on each chunk so that a terminate on another thread stops the reports from
                // the next chunk on.
                IBluetoothSppListener listener = mListener;
                if (listener != null) {
                    // The buffer is reused by the next read, so each call gets its own copy of
                    // just the bytes read; reads follow the stream's chunking, so one frame may
                    // arrive over several calls or several frames in one.
                    listener.onDataReceived(Arrays.copyOf(buffer, bytes));
                }
            }
        } catch (IOException e) {
            DLog.d(TAG, "runLink", "read ended: " + e);
        }
        // Reached on end of stream and on any read error, including the one a disconnect causes,
        // so every link that connected ends with DISCONNECTED.
        close(socket);
        setState(BluetoothProfile.STATE_DISCONNECTED);
    }

    /**
     * False when not connected or when the write fails.
     */
    public boolean write(byte[] data) {
        BluetoothSocket socket = mSocket;
        if (socket == null || mState != BluetoothProfile.STATE_CONNECTED) {
            DLog.e(TAG, "write", "not connected");
            return false;
        }
        try {
            // Runs on the caller's thread, not the reading thread, so onDataSent is reported
            // there.
            socket.getOutputStream().write(data);
        } catch (IOException e) {
            DLog.e(TAG, "write", "" + e);
            return false;
        }
        IBluetoothSppListener listener = mListener;
        if (listener != null) {
            listener.onDataSent(data.length);
        }
        return true;
    }

    /**
     * Closes the link; the reading thread then reports DISCONNECTED.
     */
    public void disconnect() {
        // Only closes; the state and mSocket stay as they are until runLink resets them, so the
        // helper still reads CONNECTED until that thread sees the close.
        BluetoothSocket socket = mSocket;
        if (socket != null) {
            close(socket);
        }
    }

    /**
     * Closes the link and drops the listener, so nothing is reported after this.
     */
    public void terminate() {
        // The listener goes first, so the DISCONNECTED that the reading thread reports after the
        // close finds no one to tell.
        mListener = null;
        disconnect();
        mContext = null;
    }

    private void close(BluetoothSocket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            DLog.e(TAG, "close", "" + e);
        }
    }

    private void setState(int state) {
        int prevState;
        synchronized (this) {
            prevState = mState;
            mState = state;
            if (state == BluetoothProfile.STATE_DISCONNECTED) {
                // Clearing the socket with the DISCONNECTED state means write and disconnect find
                // no socket once a link has ended.
                mSocket = null;
            }
        }
        IBluetoothSppListener listener = mListener;
        // The listener is called after the lock is released, except from connect, which already
        // holds it; setting the same state again is not reported.
        if (listener != null && prevState != state) {
            listener.onConnectionStateChanged(prevState, state);
        }
    }
}
