/*
 * Wakes a Bluetooth device, given its address in a start intent, by opening an SPP link to it on a
 * fixed UUID and closing the link as soon as it connects. onStart records the device in the shared
 * static mDev and calls powerOn. powerOn registers a receiver and either posts MSG_CONNECT_BT to
 * the handler or turns Bluetooth on and waits for the STATE_ON broadcast to call powerOn again.
 * MSG_DISABLE_BT is the common end step: it may turn Bluetooth off, unregisters the receiver,
 * releases the SPP helper, tells the finish listener and clears mDev. A user cancel broadcast ends
 * the request the same way but leaves the adapter state alone.
 */
package com.samsung.android.easysetup.tvmanager;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.samsung.android.easysetup.RegisterService;
import com.samsung.android.easysetup.helper.BluetoothSppHelper;
import com.samsung.android.easysetup.utils.DLog;
import com.samsung.android.easysetup.utils.Util;

import java.util.Locale;
import java.util.UUID;

public class TVPowerControl{
    private static String TAG = "TvPowerControl";

    /**
     * Service UUID that connectDevice opens the SPP connection on.
     */
    private static final UUID POWER_ON_UUID = UUID.fromString("c23d00bc-217c-233b-9c00-fc44577136ee");

    private static final int MSG_CONNECT_BT = 0;
    private static final int MSG_DISABLE_BT = 1;

    /**
     * Delay before cleanup once ACTION_UUID arrives for mDev on the SDP path. It replaces the
     * longer DISABLE_TIME_BEFORE_FETCH_UUID fallback armed in powerOn, so cleanup comes 3000 ms
     * after the fetch instead of 10000 ms after the request.
     */
    private static final int DISABLE_TIME_AFTER_FETCH_UUID = 3000;
    private static final int DISABLE_TIME_BEFORE_FETCH_UUID = 10000;

    /**
     * Selects the path in powerOn. True posts an RFCOMM connect through the handler. False asks
     * for an SDP UUID fetch and relies on ACTION_UUID or the timer to finish; only then does
     * registerBroadcastReceiver listen for ACTION_UUID.
     */
    private static boolean USE_RFCOMM_CONN_REQ = true;
    /**
     * Static, so every instance sees a request in progress. Non-null means busy; cleared on
     * MSG_DISABLE_BT, an early failure or a cancel.
     */
    private static BluetoothDevice mDev = null;

    private Context mContext;
    private boolean recv_registered = false;
    /**
     * When true, disableBluetooth may turn the adapter off at the end. It is seeded from the
     * "power_control" extra and forced true by enableBluetooth, so an adapter this class switched
     * on is switched off again.
     */
    private boolean mDisableBT = false;
    private BluetoothSppHelper mSppHelper = null;
    /**
     * Told on every finish path; without a listener the end of a request goes unreported.
     */
    private RegisterService.IFinishListener mControlFinishListener = null;

    public TVPowerControl(Context context){
        DLog.d(TAG, "TVPowerControl", "create");
        mContext = context;
    }

    /**
     * A start while mDev is set is logged and dropped without telling the listener, so the running
     * request's own finish is the only report. The address is upper-cased because getRemoteDevice
     * rejects lower-case hex such as "aa:bb:cc:dd:ee:ff" with IllegalArgumentException.
     */
    public void onStart(Intent intent){
        DLog.d(TAG, "onStart", "");

        String addr = intent.getStringExtra("bd_address");
        if(addr == null){
            DLog.s(TAG, "onStart", "Addr is null.");
            notifyfinishControl();
        } else if(mDev != null){
            DLog.s(TAG, "onStart", "Already Progressing"+addr);
        } else {
            mDisableBT = intent.getBooleanExtra("power_control", false);

            try {
                mDev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr.toUpperCase(Locale.ENGLISH));
            } catch (IllegalArgumentException e) {
                DLog.s(TAG, "onStart", "BT address is wrong" + addr);
                mDev = null;
                notifyfinishControl();
                return;
            }
            powerOn();
        }
    }

    /**
     * Called from onStart and again by the receiver on each STATE_ON broadcast, and does nothing
     * once mDev is cleared. registerBroadcastReceiver checks recv_registered, so the second call
     * does not register the receiver again.
     */
    private void powerOn(){
        int state = BluetoothAdapter.getDefaultAdapter().getState();
        DLog.d(TAG, "powerOn", "state:" + state);

        if(mDev != null){
            registerBroadcastReceiver();

            if(BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON){
                // An ongoing discovery is cancelled first because it slows new Bluetooth
                // connections.
                if(BluetoothAdapter.getDefaultAdapter().isDiscovering()){
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                }
                DLog.d(TAG, "powerOn", "try to power on TV");

                if (USE_RFCOMM_CONN_REQ) {
                    if (mBtPowerControlHandler != null) {
                        mBtPowerControlHandler.sendMessage(
                                mBtPowerControlHandler.obtainMessage(MSG_CONNECT_BT, 0, 0, mDev.getAddress()));
                    }
                } else {
                    // A refused SDP request ends the request at once. Otherwise the timer arms
                    // cleanup in case ACTION_UUID never comes.
                    if (!mDev.fetchUuidsWithSdp()) {
                        DLog.e(TAG, "powerOn", "Fail to Power on");
                        disableBluetooth();
                        unregisterBroadcastReceiver();
                        mDev = null;
                        return;
                    } else {
                        if (mBtPowerControlHandler != null) {
                            mBtPowerControlHandler.removeMessages(MSG_DISABLE_BT);
                            Message m = mBtPowerControlHandler.obtainMessage(MSG_DISABLE_BT);
                            mBtPowerControlHandler.sendMessageDelayed(m, DISABLE_TIME_BEFORE_FETCH_UUID);
                        }
                    }
                }

                DLog.d(TAG, "powerOn", "try to power on TV Done");
                Util.sendBroadCastforLogging(mContext, "TVON", null);
            } else if(BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_OFF){
                // Turning Bluetooth on makes the receiver's STATE_ON branch call powerOn again,
                // which then takes the STATE_ON branch above.
                enableBluetooth();
            } else if(BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_TURNING_OFF){
                // The request is dropped while Bluetooth goes off, and the listener is told.
                unregisterBroadcastReceiver();
                terminate();
                mDev = null;
            } else {
                // STATE_TURNING_ON lands here. The receiver stays registered, and the later
                // STATE_ON broadcast resumes the request.
                DLog.w(TAG, "powerOn", "another state : " + BluetoothAdapter.getDefaultAdapter().getState());
            }
        }
    }

    private boolean enableBluetooth(){
        DLog.d(TAG, "enableBluetooth", "");
        mDisableBT = true;
        return BluetoothAdapter.getDefaultAdapter().enable();
    }

    private void disableBluetooth(){
        DLog.d(TAG, "disableBluetooth", "");
        // The adapter is left on while any profile is connected or connecting, and also whenever
        // mDisableBT is false.
        if(!isDeviceConnected() && mDisableBT){
            BluetoothAdapter.getDefaultAdapter().disable();
        }
    }

    private void registerBroadcastReceiver(){
        DLog.d(TAG, "registerBroadcastReceiver", "recv_registered:" + recv_registered);

        // recv_registered keeps repeated powerOn calls from registering again; isRunning reports
        // it.
        if(mContext != null && !recv_registered){
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            if(!USE_RFCOMM_CONN_REQ)
                intentFilter.addAction(BluetoothDevice.ACTION_UUID);
            intentFilter.addAction("com.samsung.settings.CHINA_NAL_SECURITY_SCAN_CANCEL");
            intentFilter.addAction("com.android.settings.CHINA_NAL_SECURITY_SCAN_CANCEL");

            mContext.registerReceiver(receiver, intentFilter);
        }
        recv_registered = true;
    }

    private void unregisterBroadcastReceiver(){
        DLog.s(TAG, "unregisterBroadcastReceiver", "");

        if(mContext != null && recv_registered){
            mContext.unregisterReceiver(receiver);
            recv_registered = false;
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mBtPowerControlHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DLog.d(TAG, "handleMessage: ", msg.what + "");

            // MSG_CONNECT_BT carries the address string in obj. MSG_DISABLE_BT is the shared end
            // step, posted by the SDP timers, a failed connect and the SPP listener. mDev is
            // cleared last, so onStart accepts a new request only after cleanup.
            switch (msg.what) {
                case MSG_CONNECT_BT:
                    String addr = (String) msg.obj;
                    connectDevice(addr);
                    break;
                case MSG_DISABLE_BT:
                    disableBluetooth();
                    unregisterBroadcastReceiver();
                    terminate();
                    mDev = null;
                    break;
            }
        }
    };

    private BroadcastReceiver receiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            DLog.d(TAG, "onReceive", "action:" + action);
            if(BluetoothDevice.ACTION_UUID.equals(action)){
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (mDev != null && device != null) {
                    if (mDev.getAddress().equals(device.getAddress())) {
                        // Only the UUID result for the target device counts; any pending cleanup
                        // message is replaced by one 3000 ms away.
                        mBtPowerControlHandler.removeMessages(MSG_DISABLE_BT);
                        Message m = mBtPowerControlHandler.obtainMessage(MSG_DISABLE_BT);
                        mBtPowerControlHandler.sendMessageDelayed(m, DISABLE_TIME_AFTER_FETCH_UUID);
                    }
                }
            } else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
                // Only STATE_ON resumes the request; every other state broadcast is ignored here.
                if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON){
                    powerOn();
                }
            } else if ("com.samsung.settings.CHINA_NAL_SECURITY_SCAN_CANCEL".equals(action) ||
                    "com.android.settings.CHINA_NAL_SECURITY_SCAN_CANCEL".equals(action)) {
                // A user cancelling the Bluetooth-on prompt ends the request. Unlike
                // MSG_DISABLE_BT, this branch does not touch the adapter state.
                DLog.d(TAG, "onReceive", "User cancel BT on");
                unregisterBroadcastReceiver();
                terminate();
                mDev = null;
            }
        }
    };

    private BluetoothSppHelper.IBluetoothSppListener mSpplistener = new BluetoothSppHelper
            .IBluetoothSppListener(){
        @Override
        public void onDataReceived(byte[] data) {
        }

        @Override
        public void onDataSent(int bytes) {
        }

        @Override
        public void onConnectionStateChanged(int prevstate, int state) {
            DLog.i(TAG, "onConnectionStateChanged","state:" + state);
            // A drop straight from CONNECTING means the connection failed, and it is cleaned up
            // like any other end. A drop from CONNECTED, such as after the disconnect below, posts
            // nothing, so cleanup runs once.
            if(state == BluetoothProfile.STATE_DISCONNECTED) {
                if (prevstate == BluetoothProfile.STATE_CONNECTING
                        && mBtPowerControlHandler != null) {
                    mBtPowerControlHandler.sendEmptyMessage(MSG_DISABLE_BT);
                }
            } else if(state == BluetoothProfile.STATE_CONNECTED){
                // Reaching CONNECTED counts as success: the link is closed at once and the common
                // cleanup follows.
                if (mSppHelper != null){
                    mSppHelper.disconnect();
                }

                if (mBtPowerControlHandler != null) {
                    mBtPowerControlHandler.sendEmptyMessage(MSG_DISABLE_BT);
                }
            }
        }
    };

    /**
     * Releases the SPP helper so the next connectDevice builds a new one, then reports to the
     * listener.
     */
    private void terminate(){
        DLog.s(TAG, "terminate", "");
        if(mSppHelper != null){
            mSppHelper.terminate();
            mSppHelper = null;
        }
        notifyfinishControl();
    }

    private boolean isDeviceConnected(){
        // This is the adapter's overall profile connection state, not the state of mDev.
        int state = BluetoothAdapter.getDefaultAdapter().getConnectionState();

        DLog.d(TAG, "isDeviceConnected", "state:" + state);
        if (state == BluetoothAdapter.STATE_CONNECTED || state == BluetoothAdapter.STATE_CONNECTING) {
            return true;
        }
        return false;
    }

    /**
     * A bad address notifies the listener here, and a failed connect through MSG_DISABLE_BT. On
     * success, completion comes through mSpplistener.
     */
    private boolean connectDevice(String addr) {
        boolean result = false;

        // checkBluetoothAddress accepts only upper-case form, which the address from
        // mDev.getAddress already has.
        if (addr != null && BluetoothAdapter.checkBluetoothAddress(addr)) {
            if (mSppHelper == null) {
                mSppHelper = new BluetoothSppHelper(mContext, mSpplistener);
            }

            BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr);
            result = mSppHelper.connect(dev, POWER_ON_UUID);
            if (!result) {
                DLog.e(TAG, "connectDevice: ", "connect fail");
                // The same cleanup as a link that fails later: it also frees mDev.
                mBtPowerControlHandler.sendEmptyMessage(MSG_DISABLE_BT);
            }
        } else {
            DLog.s(TAG, "connectDevice", "invalid addr" + addr);
            notifyfinishControl();
        }

        return result;
    }

    public void setFinishListener(RegisterService.IFinishListener listener){
        DLog.d(TAG,"setFinishListener","");
        mControlFinishListener = listener;
    }

    /**
     * True from the first powerOn until the receiver is unregistered, including while waiting for
     * Bluetooth to turn on.
     */
    public boolean isRunning(){
        return recv_registered;
    }

    public void notifyfinishControl(){
        DLog.d(TAG,"notifyfinishControl","");
        // Reports true on every path, failures included.
        if(mControlFinishListener != null){
            mControlFinishListener.onFinished(true);
        }
    }
}
