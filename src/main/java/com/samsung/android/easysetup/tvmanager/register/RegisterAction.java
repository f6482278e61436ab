/*
 * Runs a Bluetooth SPP exchange that registers a TV with this device, as a chain of XML
 * request/response steps driven by one Handler. A caller starts it with exchangeRegisterInfo,
 * which turns Bluetooth on first if needed, then connects to the TV's BT MAC. Once connected, each
 * request message sets mCurrentStep, builds an XML command and writes it. Each incoming packet is
 * routed to the response expected after mCurrentStep, checked for its error code and echoed token,
 * merged into mRegisterTV, and then followed by the next request: start, service list, device
 * info, end, then disconnect. The listener is told of each response stage and of the final
 * disconnect, and terminate releases the SPP link, the receiver and possibly Bluetooth.
 */
package com.samsung.android.easysetup.tvmanager.register;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.samsung.android.easysetup.helper.BluetoothSppHelper;
import com.samsung.android.easysetup.utils.DLog;
import com.samsung.android.easysetup.utils.FeatureUtil;
import com.samsung.android.easysetup.utils.NetUtil;
import com.samsung.android.easysetup.utils.Util;
import com.samsung.android.library.beaconmanager.Tv;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RegisterAction {
    private static final String TAG = "TvRegisterAction";

    /**
     * Final outcome codes passed as the result argument to the listener; mRegisterResult starts at
     * REGISTER_FAIL and becomes REGISTER_SUCCESS only when a device-info response passes its
     * checks.
     */
    public static final int REGISTER_SUCCESS = 0;
    public static final int REGISTER_FAIL    = 1;
    public static final int REGISTER_REJECTED = 2;
    public static final int REGISTER_DENY   = 3;
    public static final int REGISTER_TV_LIST_MAX  = 4;

    /**
     * Stage values the listener receives; STARTED, SVC_EXCHANGED, DEVINFO_EXCHANGED and FINISHED
     * equal MSG_RSP_REG_START, MSG_RSP_SERVICE_LIST, MSG_RSP_DEVICE_INFO and
     * MSG_DEVICE_DISCONNECTED, because processResponseData reports the response message code
     * itself as the stage.
     */
    public static final int REGISTER_STARTING = 0;
    public static final int REGISTER_STARTED = 4;
    public static final int REGISTER_DEVINFO_EXCHANGED = 12;
    public static final int REGISTER_SVC_EXCHANGED = 10;
    public static final int REGISTER_FINISHED = 14;


    /**
     * Handler message codes; request codes double as the stored current step, and getNextState
     * maps each request code to the response code expected next, so the numeric values must stay
     * in step with that table.
     */
    private static final int MSG_INVALID = 0;
    private static final int MSG_CONNECT_SPP_REG = 1;
    private static final int MSG_DISCONNECT_SPP_REG = 2;
    private static final int MSG_REQ_REG_START = 3;
    private static final int MSG_RSP_REG_START = 4;


    private static final int MSG_REQ_REG_ABORT = 5;
    private static final int MSG_RSP_REG_ABORT = 6;

    private static final int MSG_REQ_REG_END = 7;
    private static final int MSG_RSP_REG_END = 8;

    private static final int MSG_REQ_SERVICE_LIST = 9;
    private static final int MSG_RSP_SERVICE_LIST = 10;

    private static final int MSG_REQ_DEVIE_INFO = 11;
    private static final int MSG_RSP_DEVICE_INFO = 12;
    private static final int MSG_TIMEOUT = 13;
    private static final int MSG_DEVICE_DISCONNECTED = 14;
    private static final int MSG_REGISTER_TIMEOUT = 15;


    /**
     * Values of the errCode attribute in a TV response; anything other than ERR_SUCCESS, including
     * a missing attribute, makes checknUpdateInfo fail.
     */
    private static final String ERROR_NONE                  = "ERR_SUCCESS";
    private static final String ERROR_DENIED      = "ERR_DENIED";
    private static final String ERROR_TV_REJECT    = "ERR_REJECTED";
    private static final String ERROR_TV_LIST_MAX    = "ERR_LISTFULL";

    /**
     * Command names become the root element name of each outgoing XML request and the keys of
     * mCommandParam.
     */
    private static final String CMD_REG_START           = "RegistrationStartUp";
    private static final String CMD_REG_ABORT       = "RegistrationAbort";
    private static final String CMD_REG_END         = "RegistrationEnd";
    private static final String CMD_SERVICE_LIST     = "ServiceList";
    private static final String CMD_DEVICE_INFO      = "DeviceInfo";

    /**
     * The commandToken attribute is sent with every request and must come back unchanged in the
     * matching response.
     */
    private static final String ATTR_CMD_TOKEN                  = "commandToken";
    private static final String ATTR_ERROR_CODE                 = "errCode";

    private static final String ATTR_DEVICE_NAME            = "DeviceName";

    private static final String ATTR_DEVICE_TYPE            = "DEVICETYPE";
    private static final String DEVICE_TYPE_MOBILE          = "Mobile";
    private static final String DEVICE_TYPE_TABLET          = "Tablet";


    private static final String ATTR_REQUEST_SERVICE        = "RequestedServiceList";

    //Allowed Service List
    private static final String ATTRVAL_SERVICE_TV2MOBILE       = "TV2MOBILE";
    private static final String ATTRVAL_SERVICE_MOBILE2TV        = "MOBILE2TV";
    private static final String ATTRVAL_SERVICE_MORNINGBRIEF    = "MORNINGBRIEF";
    private static final String ATTRVAL_SERVICE_DLNA            = "DLNADMR";
    private static final String ATTRVAL_SERVICE_BT_POWER_ON    = "BTWAKEUP";
    private static final String ATTRVAL_SERVICE_WOWLAN        = "WOWLAN";
    private static final String ATTRVAL_SERVICE_YOUTUBE        = "YOUTUBE";
    private static final String ATTRVAL_SERVICE_BTREMOTECON    = "BTREMOTECON";

    //Requested service list (TV2MOBILE, MOBILE2TV, Morning brief, BT power on, WoWLAN, BT remote)
    private static final String ATTRVAL_MOBILE_SERVICE_LIST = ATTRVAL_SERVICE_TV2MOBILE + "," + ATTRVAL_SERVICE_MOBILE2TV + "," +
                                                              ATTRVAL_SERVICE_MORNINGBRIEF + "," + ATTRVAL_SERVICE_BT_POWER_ON+ ","+
                                                              ATTRVAL_SERVICE_WOWLAN + "," + ATTRVAL_SERVICE_BTREMOTECON;

    /**
     * Attribute of a response listing the services the TV accepts; checknUpdateInfo matches each
     * service name against it as a substring.
     */
    private static final String ATTR_ALLOWED_SERVICE    = "AllowedServiceList";

    //Device Info
    private static final String ATTR_DEVINFO_BLE_MAC            = "BLEMAC";
    private static final String ATTR_DEVINFO_BT_MAC             = "BTMAC";
    private static final String ATTR_DEVINFO_WIFI_MAC           = "WIFIMAC";
    private static final String ATTR_DEVINFO_ETHERNET_MAC       = "ETHMAC";
    private static final String ATTR_DEVINFO_P2P_MAC            = "P2PMAC";
    private static final String ATTR_DEVINFO_AP_MAC             = "APMAC";
    private static final String ATTR_DEVINFO_AP_SSID            = "APSSID";
    private static final String ATTR_DEVINFO_BTREMOTE_KEY            = "REMOTEKEY";

    /**
     * Only the first element with this tag in a received document is parsed.
     */
    private static final String RESPONSE_DATA             = "Response";

    private ITvRegisterActionListener mRegisterListener = null;

    private Context mContext = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothSppHelper mSppHelper = null;

    /**
     * Service UUID passed to the SPP helper when connecting to the TV.
     */
    private static final UUID SPP_UUID = UUID.fromString("e23b00bc-217c-453b-9c08-fc44577136fe");

    /**
     * Armed when the SPP connect call succeeds; on expiry the result is forced to REGISTER_FAIL
     * and the link is dropped.
     */
    private static final int REGISTER_TIMEOUT = 130*1000; //2 min 10 sec

    private Tv mRegisterTV= null;

    /**
     * When true, disableBluetooth turns the adapter off at terminate if no device connection is
     * active; it is forced true when this class had to turn Bluetooth on itself.
     */
    private boolean mDisableBT = false;

    /**
     * Passed back unchanged to the listener on every callback.
     */
    private boolean mStartByOOB = false;
    private boolean mNeedMBR = false;
    /**
     * Last issued command token; seeded from uptime modulo 100 and incremented for each request,
     * so the response check compares against the most recent request only.
     */
    private int mCurrentToken = (int)SystemClock.elapsedRealtime() % 100;
    private int mCurrentStep = 0;
    /**
     * Reported with every callback, so intermediate stages carry REGISTER_FAIL until the
     * device-info response is accepted.
     */
    private int mRegisterResult = REGISTER_FAIL;
    private boolean mBroadcastRegistered = false;
    /**
     * Remote key taken from the last accepted response that carried a non-empty REMOTEKEY, handed
     * to the listener on each callback.
     */
    private String mSavedRemoteKey = null;

    /**
     * Ordered attribute list for each command; getTransferData walks it in insertion order, so the
     * token is always generated first and the XML attributes follow this order.
     */
    private static LinkedHashMap<String, ArrayList<String>> mCommandParam = new LinkedHashMap<String, ArrayList<String>>()
    {
        // Needed because the double-brace initializer creates an anonymous subclass of the
        // serializable LinkedHashMap.
        private static final long serialVersionUID = 1L;

        {
            put(CMD_REG_START, new ArrayList<String>(
                    Arrays.asList(ATTR_CMD_TOKEN, ATTR_DEVICE_NAME, ATTR_DEVINFO_BT_MAC)));

            put(CMD_REG_ABORT, new ArrayList<String>(
                    Arrays.asList(ATTR_CMD_TOKEN)));

            put(CMD_REG_END, new ArrayList<String>(
                    Arrays.asList(ATTR_CMD_TOKEN)));

            put(CMD_SERVICE_LIST, new ArrayList<String>(
                    Arrays.asList(ATTR_CMD_TOKEN,ATTR_REQUEST_SERVICE)));

            put(CMD_DEVICE_INFO, new ArrayList<String>(
                    Arrays.asList(ATTR_CMD_TOKEN,ATTR_DEVINFO_BT_MAC,ATTR_DEVINFO_BLE_MAC,ATTR_DEVINFO_WIFI_MAC,ATTR_DEVINFO_P2P_MAC,ATTR_DEVINFO_AP_MAC,ATTR_DEVINFO_AP_SSID, ATTR_DEVICE_TYPE)));
        }
    };


    /**
     * Values lifted from one parsed Response element; absent attributes arrive as empty strings,
     * as DOM getAttribute returns for missing attributes.
     */
    private static class RegiDataInfo{
        String mRspError;
        String mCmdToken;
        String mServices;
        Tv mTv;
        String mSupportedRemotekey;


        public RegiDataInfo(String RspError, String CmdToken, String services, Tv tv, String key){
            mRspError = RspError;
            mCmdToken = CmdToken;
            mServices = services;
            mTv = tv;
            mSupportedRemotekey = key;
        }
    }

    /**
     * Called on the Handler's thread; stage is a response message code or REGISTER_FINISHED, and
     * the other arguments are snapshots of this object's current fields.
     */
    public interface ITvRegisterActionListener {
        void onRegistrationStatusChanged(int stage, int result, Tv dev, String remotekey, boolean byOOB, boolean needMBR);
    }

    /**
     * Handler messages run on the Looper of the thread that builds this object, since
     * mRegisterTVHandler is created during field initialization without an explicit Looper.
     */
    public RegisterAction(Context ctx, ITvRegisterActionListener listener) {
        DLog.i(TAG, "TvRegisterAction", "Constructor");
        mContext = ctx;
        mRegisterListener = listener;

        mSppHelper = new BluetoothSppHelper(mContext, mSpplistener);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Returns true only once a connection or Bluetooth enable has been requested; a null device or
     * a device without a BT MAC is rejected without changing state.
     */
    public boolean exchangeRegisterInfo(Tv dev, boolean disableBT, boolean byOOB, boolean needMBR) {
        boolean ret = false;

        DLog.i(TAG, "ExchangeRegisterInfo", "disableBT:" + disableBT);

        if (dev != null && dev.getBtMac() != null) {
            mRegisterTV = dev;
            mStartByOOB = byOOB;
            mNeedMBR = needMBR;
            // Connect bluetooth
            if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                // Bluetooth is already on, so the connect is queued at once and the caller's
                // disableBT choice is kept.
                startSppConnection();
                mDisableBT = disableBT;
                ret = true;
            } else {
                // When the adapter was off, the connect is deferred until the receiver sees
                // STATE_ON, and Bluetooth is marked to be turned off again at terminate regardless
                // of the caller's flag.
                if (enableBluetooth()) {
                    mDisableBT = true;
                    ret = true;
                } else {
                    DLog.i(TAG, "ExchangeRegisterInfo", "BT Enable Fail");
                }
            }
        } else {
            DLog.i(TAG, "ExchangeRegisterInfo", "invalid info");
        }

        return ret;
    }

    public void setDisableBT(boolean disable){
        mDisableBT = disable;
    }

    /**
     * Order matters: the receiver is unregistered while mContext is still set, and the listener is
     * cleared last so later Handler messages report nothing.
     */
    public void terminate() {
        DLog.i(TAG, "terminate", "");

        // Cancel pending register timeout
        mRegisterTVHandler.removeMessages(MSG_REGISTER_TIMEOUT);

        // The helper is dropped so connectDevice would build a fresh one if a connect is queued
        // later.
        if (mSppHelper != null) {
            mSppHelper.terminate();
            mSppHelper = null;
        }

        unregisterReceiver();
        disableBluetooth();

        mRegisterTV = null;
        mContext = null;
        mRegisterListener = null;
    }

    /**
     * Posted rather than called so the connect always runs on the Handler's thread, including when
     * triggered from the broadcast receiver.
     */
    private void startSppConnection() {
        Message msg = mRegisterTVHandler.obtainMessage(MSG_CONNECT_SPP_REG);
        mRegisterTVHandler.sendMessage(msg);
    }

    /**
     * Returns the result of the enable request only; the actual start happens when
     * ACTION_STATE_CHANGED reports STATE_ON.
     */
    private boolean enableBluetooth() {
        // Make sure that Bluetooth is enabled
        registerReceiver();
        return mBluetoothAdapter.enable(); // register will be enable by ACTION_STATE_CHANGE
    }

    /**
     * Counts both connecting and connected adapter-level states as in use, so Bluetooth is left on
     * while any profile link is being set up.
     */
    private boolean isDeviceConnected() {
        boolean ret = false;

        int state = BluetoothAdapter.getDefaultAdapter().getConnectionState();

        DLog.d(TAG, "isDeviceConnected", "state:" + state);
        if (state == BluetoothProfile.STATE_CONNECTING || state == BluetoothProfile.STATE_CONNECTED) {
            ret = true;
        }

        return ret;
    }

    private void disableBluetooth() {
        DLog.d(TAG, "disableBluetooth", "");

        // Both conditions are needed: the flag says this flow owns the on-state, and an active
        // connection keeps the adapter on.
        if (!isDeviceConnected() && mDisableBT) {
            BluetoothAdapter.getDefaultAdapter().disable();
        }
    }

    /**
     * The flag prevents double registration when enableBluetooth is called again before the first
     * STATE_ON arrives.
     */
    private void registerReceiver() {
        if(!mBroadcastRegistered)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

            // To get the result of scanning permission pop-up for BT on itself, add below filter.
            // Samsung BT on
            filter.addAction("com.samsung.settings.CHINA_NAL_SECURITY_SCAN_CANCEL");
            // AOSP BT on
            filter.addAction("com.android.settings.CHINA_NAL_SECURITY_SCAN_CANCEL");

            // Uses mContext, so this must run before terminate clears it.
            mContext.registerReceiver(mBroadcastReceiver, filter);
            mBroadcastRegistered = true;
        }
    }

    /**
     * Safe to call repeatedly; it acts only when a registration is outstanding.
     */
    private void unregisterReceiver() {
        if (mBroadcastRegistered) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mBroadcastRegistered = false;
        }
    }
    /**
     * Listens for the adapter turning on, which starts the SPP connect, and for the two
     * scan-cancel actions, which end the flow as FINISHED with the current result.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            DLog.d(TAG, "onReceive: ", action + "");

            if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // Only STATE_ON matters; the receiver is removed first so a later on-transition
                // cannot queue a second connect.
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        unregisterReceiver();
                        startSppConnection();
                        break;
                }
            } else if ("com.samsung.settings.CHINA_NAL_SECURITY_SCAN_CANCEL".equals(action)
                    || "com.android.settings.CHINA_NAL_SECURITY_SCAN_CANCEL".equals(action)) {
                // The receiver stays registered here; terminate removes it.
                DLog.d(TAG, "onReceive", "User cancel BT on");
                RegistrationStateCallback(REGISTER_FINISHED);
            }
        }
    };

    /**
     * Returns false and reports FINISHED when the SPP connect call fails, in which case no overall
     * timeout is armed.
     */
    private boolean connectDevice() {
        boolean ret = false;

        if (mSppHelper == null) {
            mSppHelper = new BluetoothSppHelper(mContext, mSpplistener);
        }

        // mRegisterTV is set by exchangeRegisterInfo before any connect is queued, so its BT MAC
        // is available here.
        BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mRegisterTV.getBtMac());
        if (!mSppHelper.connect(dev, SPP_UUID)) {
            DLog.e(TAG, "connectDevice: ", "connect fail");
            RegistrationStateCallback(REGISTER_FINISHED);
        } else {
            ret = true;
        }

        return ret;
    }

    /**
     * Builds the XML for the given request code and writes it over SPP; failures are turned into
     * follow-up messages rather than returned.
     */
    private void sendRequestCommand(int what){

        String cmd = GetCmdFromMsg(what);
        LinkedHashMap<String,String> data = getTransferData(cmd);
        String registerData = GenerateXmlData(cmd,data);

        // A null XML or missing helper normally escalates to an abort, but an abort that itself
        // cannot be built goes straight to disconnect so it cannot loop on itself.
        if (registerData == null || mSppHelper == null) {
            DLog.e(TAG, "sendRequestCommand", "Data Generate Error");
            if (what == MSG_REQ_REG_ABORT) {
                Message m = mRegisterTVHandler.obtainMessage(MSG_DISCONNECT_SPP_REG);
                mRegisterTVHandler.sendMessage(m);
            } else {
                Message m = mRegisterTVHandler.obtainMessage(MSG_REQ_REG_ABORT);
                mRegisterTVHandler.sendMessage(m);
            }
        }
        else if (!mSppHelper.write(registerData.getBytes())) {
            // A failed write skips the abort and drops the link, since nothing more can be sent.
            Message m = mRegisterTVHandler.obtainMessage(MSG_DISCONNECT_SPP_REG);
            mRegisterTVHandler.sendMessage(m);
        }
    }

    /**
     * Runs after the Handler has set mCurrentStep to the response code, so the state checks below
     * compare against the response being handled.
     */
    private void processResponseData(int what, byte[] data){
        RegiDataInfo dataInfo = parseXMLData(data);
        // A null parse result counts as a failed check and takes the error branch.
        if(checknUpdateInfo(dataInfo)){
            // Only an accepted device-info response marks success; an error on any step leaves
            // mRegisterResult as set by checknUpdateInfo.
            if(getCurrentState() == MSG_RSP_DEVICE_INFO) {
                DLog.d(TAG, "processResponseData", "bRegisterOK");
                mRegisterResult = REGISTER_SUCCESS;
            }
            // Advances the chain, e.g. an accepted MSG_RSP_SERVICE_LIST (10) maps to
            // MSG_REQ_DEVIE_INFO (11), and an accepted MSG_RSP_REG_END (8) maps to
            // MSG_DISCONNECT_SPP_REG (2).
            int nextStep = getNextState(getCurrentState());

            Message m = mRegisterTVHandler.obtainMessage(nextStep);
            mRegisterTVHandler.sendMessage(m);
        }
        else
        {
            /** Don't send abort message, when MSG_RSP_REG_END.  **/
            if(getCurrentState() == MSG_RSP_REG_END){
                // At the end step the registration data is already exchanged, so a bad reply just
                // drops the link instead of asking the TV to abort.
                DLog.e(TAG, "processResponseData", "check data error");
                Message m = mRegisterTVHandler.obtainMessage(MSG_DISCONNECT_SPP_REG);
                mRegisterTVHandler.sendMessage(m);
            }
            else{
                // Any other step asks the TV to abort; its reply then arrives as MSG_RSP_REG_ABORT
                // and leads to disconnect.
                DLog.e(TAG, "processResponseData", "check data error");
                Message m = mRegisterTVHandler.obtainMessage(MSG_REQ_REG_ABORT);
                mRegisterTVHandler.sendMessage(m);
            }
        }
        // The listener hears this stage before the posted next step runs, as both run on the same
        // Handler thread.
        RegistrationStateCallback(what);
    }

    /**
     * Does nothing once terminate has cleared the listener.
     */
    private void RegistrationStateCallback(int stage) {
        if (mRegisterListener != null) {
            mRegisterListener.onRegistrationStatusChanged(stage, mRegisterResult, mRegisterTV, mSavedRemoteKey, mStartByOOB, mNeedMBR);
        }
    }

    /**
     * Maps a request message code to its command name; any other code yields null, which makes
     * getTransferData and GenerateXmlData return null.
     */
    private String GetCmdFromMsg(int msg) {
        String ret = null;
        switch (msg){
            case MSG_REQ_REG_START :
                ret = CMD_REG_START;
                break;
            case MSG_REQ_REG_ABORT :
                ret = CMD_REG_ABORT;
                break;
            case MSG_REQ_REG_END :
                ret = CMD_REG_END;
                break;
            case MSG_REQ_SERVICE_LIST:
                ret = CMD_SERVICE_LIST;
                break;
            case MSG_REQ_DEVIE_INFO:
                ret = CMD_DEVICE_INFO;
                break;
            default:
                break;
        }

        return ret;
    }

    /**
     * Bridges SPP events into Handler messages so all state changes happen on one thread.
     */
    private BluetoothSppHelper.IBluetoothSppListener mSpplistener = new BluetoothSppHelper.IBluetoothSppListener() {
        @Override
        public void onConnectionStateChanged(int prevstate, int state){
            DLog.i(TAG, "onConnectionStateChanged",  "state:" + state);

            // A drop from connecting, connected or disconnecting all post the same disconnected
            // message after 500 ms; a drop from any other previous state is ignored.
            if (state == BluetoothProfile.STATE_DISCONNECTED) {
                if (prevstate == BluetoothProfile.STATE_CONNECTING) {
                        Message msg = mRegisterTVHandler.obtainMessage(MSG_DEVICE_DISCONNECTED);
                    mRegisterTVHandler.sendMessageDelayed(msg, 500);
                } else if (prevstate == BluetoothProfile.STATE_CONNECTED) {
                    Message msg = mRegisterTVHandler.obtainMessage(MSG_DEVICE_DISCONNECTED);
                    mRegisterTVHandler.sendMessageDelayed(msg, 500);
                } else if (prevstate == BluetoothProfile.STATE_DISCONNECTING) {
                        Message msg = mRegisterTVHandler.obtainMessage(MSG_DEVICE_DISCONNECTED);
                    mRegisterTVHandler.sendMessageDelayed(msg, 500);
                }
            } else if (state == BluetoothProfile.STATE_CONNECTED) {
                // The exchange always starts with the registration start request once the link is
                // up.
                Message msg = mRegisterTVHandler.obtainMessage(MSG_REQ_REG_START);
                mRegisterTVHandler.sendMessage(msg);
            }
        }

        @Override
        public void onDataReceived(byte[] data) {
            DLog.s(TAG, "onDataReceived", "");

            // Empty or null packets are logged and dropped without advancing the state.
            if (data != null && data.length > 0) {
                int currentState = getCurrentState();
                // The packet is routed by what the last request expects, e.g. with mCurrentStep at
                // MSG_REQ_REG_START (3) it becomes MSG_RSP_REG_START (4); from a state with no
                // mapping it becomes MSG_REQ_REG_ABORT.
                int msg = getNextState(currentState);

                Message msgrec = mRegisterTVHandler.obtainMessage(msg);
                msgrec.obj = data;
                mRegisterTVHandler.sendMessage(msgrec);

            } else {
                DLog.i(TAG, "onDataReceived", "Invalid Data");
            }
        }

        @Override
        public void onDataSent(int size) {
            DLog.i(TAG, "onDataSent",  "size:" + size);
        }
    };

    /**
     * Supplies the current local value for one attribute name; unknown names return null, which
     * GenerateXmlData then leaves out of the XML.
     */
    private String getCurAttrSetting(String attr){

        if(attr != null){
            if(ATTR_CMD_TOKEN.equals(attr)){
                // Each token lookup consumes a new token, so it must be requested once per
                // command.
                return String.valueOf(GenerateCommandToken(true));
            }
            else if(ATTR_DEVICE_NAME.equals(attr)){
                return Util.getDeviceName(mContext);
            }
            else if(ATTR_DEVINFO_BT_MAC.equals(attr)){
                String btmac = NetUtil.getBtMacAddress();
                // Missing local addresses are sent as empty attributes rather than dropped.
                return btmac != null ? btmac : "";
            }
            else if(ATTR_REQUEST_SERVICE.equals(attr)){
                return ATTRVAL_MOBILE_SERVICE_LIST;
            }
            else if(ATTR_DEVINFO_P2P_MAC.equals(attr)){
                String p2pmac = NetUtil.getP2pMacAddress(mContext);
                return p2pmac != null ? p2pmac : "";
            }
            else if(ATTR_DEVINFO_BLE_MAC.equals(attr)){
                String blemac = NetUtil.getBleMacAddress();
                return blemac != null ? blemac : "";
            }
            else if(ATTR_DEVINFO_WIFI_MAC.equals(attr)){
                String wifimac = NetUtil.getWifiMacAddress(mContext);
                return wifimac != null ? wifimac : "";
            }
            else if(ATTR_DEVINFO_AP_MAC.equals(attr)){
                String apmac = NetUtil.getWifiAPMac(mContext);
                return apmac != null ? apmac : "";
            }
            else if(ATTR_DEVINFO_AP_SSID.equals(attr)){
                String ssid = NetUtil.getWifiAPName(mContext);
                return ssid != null ? ssid : "";
            }
            else if(ATTR_DEVICE_TYPE.equals(attr)){
                return FeatureUtil.isTablet(mContext) ? DEVICE_TYPE_TABLET : DEVICE_TYPE_MOBILE;
            }
        }

        return null;
    }

    /**
     * Returns null for a command without an attribute list, which makes sendRequestCommand treat
     * it as a generation error.
     */
    private LinkedHashMap<String,String> getTransferData(String cmd){
        LinkedHashMap<String,String> mExchangeInfo = new LinkedHashMap<String,String>();
        ArrayList<String> attr = mCommandParam.get(cmd);

        if(attr != null && attr.size() > 0){
            for(int i=0; i<attr.size(); i++){
                // Insertion order is kept, so the token attribute is generated before the others.
                mExchangeInfo.put(attr.get(i),getCurAttrSetting(attr.get(i)));
            }
        }else{
            mExchangeInfo = null;
        }
        return mExchangeInfo;
    }

    /**
     * Increments and stores the token, e.g. a seed of 41 gives 42 for the start request and 43 for
     * the service-list request.
     */
    private int GenerateCommandToken(boolean setCurrentToken){
        ++mCurrentToken;
        if(setCurrentToken) setCurrentCmdToken(mCurrentToken);

        return mCurrentToken;
    }

    /**
     * Exact match only; a response to an earlier request fails once a newer token has been issued.
     */
    private boolean getMatchedRspToken(int rspToken){
        return (mCurrentToken == rspToken);
    }

    private void setCurrentCmdToken(int cmdToken){
        mCurrentToken = cmdToken;
    }

    /**
     * The current step holds the last request or response code handled, which drives response
     * routing and the disconnect check.
     */
    private void setCurrentState(int cmd){mCurrentStep = cmd;}

    private int getCurrentState(){return mCurrentStep;}

    /**
     * Maps each step to the one that follows it; unlisted codes fall back to an abort.
     */
    private static int getNextState(int curCmd) {
        int ret = MSG_REQ_REG_ABORT;

        switch(curCmd)
        {
            case MSG_REQ_REG_START:
                ret = MSG_RSP_REG_START;
                break;
            case MSG_RSP_REG_START:
                ret = MSG_REQ_SERVICE_LIST;
                break;
            case MSG_REQ_REG_ABORT:
                ret = MSG_RSP_REG_ABORT;
                break;
            // Abort, end and timeout all finish by dropping the SPP link.
            case MSG_RSP_REG_ABORT:
            case MSG_TIMEOUT:
            case MSG_RSP_REG_END:
                ret = MSG_DISCONNECT_SPP_REG;
                break;
            case MSG_REQ_REG_END:
                ret = MSG_RSP_REG_END;
                break;
            case MSG_REQ_SERVICE_LIST:
                ret = MSG_RSP_SERVICE_LIST;
                break;
            case MSG_RSP_SERVICE_LIST:
                ret = MSG_REQ_DEVIE_INFO;
                break;
            case MSG_REQ_DEVIE_INFO:
                ret = MSG_RSP_DEVICE_INFO;
                break;
            case MSG_RSP_DEVICE_INFO:
                ret = MSG_REQ_REG_END;
                break;
        }

        return ret;
    }

    /**
     * Returns the first Response element as a RegiDataInfo, or null when parsing throws or no such
     * element exists.
     */
    private static RegiDataInfo parseXMLData(byte[] data) {

        try {

            InputStream XMLdata = new ByteArrayInputStream(data);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Reject DOCTYPE declarations so that external entities in the response cannot be resolved
            try {
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // parser does not support this feature
            }
            DocumentBuilder dBuilder;
            dBuilder = dbFactory.newDocumentBuilder();
            Document doc;
            doc = dBuilder.parse(XMLdata);

            doc.getDocumentElement().normalize();
            NodeList nList = doc.getElementsByTagName(RESPONSE_DATA);

            // Returns inside the loop, so only the first Response element in the document is used.
            for (int temp = 0; temp < nList.getLength(); temp++) {

                Node nNode = nList.item(temp);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    Tv tv = new Tv();
                    // Absent attributes come back as empty strings, which the length checks in
                    // checknUpdateInfo skip.
                    String errorCode = eElement.getAttribute(ATTR_ERROR_CODE);
                    String commandToken = eElement.getAttribute(ATTR_CMD_TOKEN);
                    String allowedService = eElement.getAttribute(ATTR_ALLOWED_SERVICE);
                    tv.setModelName(eElement.getAttribute(ATTR_DEVICE_NAME));
                    tv.setBleMac(eElement.getAttribute(ATTR_DEVINFO_BLE_MAC));
                    tv.setBtMac(eElement.getAttribute(ATTR_DEVINFO_BT_MAC));
                    tv.setWifiMac(eElement.getAttribute(ATTR_DEVINFO_WIFI_MAC));
                    tv.setEthMac(eElement.getAttribute(ATTR_DEVINFO_ETHERNET_MAC));
                    tv.setP2pMac(eElement.getAttribute(ATTR_DEVINFO_P2P_MAC));
                    tv.setApBssid(eElement.getAttribute(ATTR_DEVINFO_AP_MAC));
                    tv.setApSsid(eElement.getAttribute(ATTR_DEVINFO_AP_SSID));
                    String key = eElement.getAttribute(ATTR_DEVINFO_BTREMOTE_KEY);

                    return new RegiDataInfo(errorCode, commandToken, allowedService, tv, key);

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null tells processResponseData the check failed.
        return null;
    }

    /**
     * Returns true only when the response reports success, echoes the current token and carries
     * valid addresses; on a TV error code it records the mapped result and returns false.
     */
    private synchronized boolean  checknUpdateInfo(RegiDataInfo data){
        boolean bRet = false;

        if(data != null) {
            // A token mismatch leaves mRegisterResult unchanged and still returns false, so the
            // caller asks for an abort.
            if (!ERROR_NONE.equals(data.mRspError)) {
                DLog.e(TAG, "checknUpdateData", "response is error - " + data.mRspError);

                if (ERROR_DENIED.equals(data.mRspError)) {
                    mRegisterResult = REGISTER_DENY;
                } else if (ERROR_TV_REJECT.equals(data.mRspError)) {
                    mRegisterResult = REGISTER_REJECTED;
                } else if (ERROR_TV_LIST_MAX.equals(data.mRspError)) {
                    mRegisterResult = REGISTER_TV_LIST_MAX;
                } else {
                    mRegisterResult = REGISTER_FAIL;
                }
            } else if (!getMatchedRspToken(Integer.parseInt(data.mCmdToken))) {
                //Error command token
                DLog.s(TAG, "checknUpdateData", "invalid command token" + mCurrentToken);
            } else {

                // If either TV object is missing, nothing is merged but the response still counts
                // as accepted.
                if (mRegisterTV != null && data.mTv != null) {

                    // Each service name found by substring match calls setSupportedService with
                    // its own power-of-two value, e.g. "TV2MOBILE,YOUTUBE" leads to calls with 1
                    // and 32.
                    if (data.mServices != null) {
                        if (data.mServices.contains(ATTRVAL_SERVICE_TV2MOBILE)) {
                            mRegisterTV.setSupportedService(1);
                        }
                        if (data.mServices.contains(ATTRVAL_SERVICE_MOBILE2TV)) {
                            mRegisterTV.setSupportedService(2);
                        }
                        if (data.mServices.contains(ATTRVAL_SERVICE_DLNA)) {
                            mRegisterTV.setSupportedService(64);
                        }
                        if (data.mServices.contains(ATTRVAL_SERVICE_MORNINGBRIEF)) {
                            mRegisterTV.setSupportedService(4);
                        }
                        if (data.mServices.contains(ATTRVAL_SERVICE_BT_POWER_ON)) {
                            mRegisterTV.setSupportedService(8);
                        }
                        if (data.mServices.contains(ATTRVAL_SERVICE_WOWLAN)) {
                            mRegisterTV.setSupportedService(16);
                        }
                        if (data.mServices.contains(ATTRVAL_SERVICE_YOUTUBE)) {
                            mRegisterTV.setSupportedService(32);
                        }
                        if (data.mServices.contains(ATTRVAL_SERVICE_BTREMOTECON)) {
                            mRegisterTV.setSupportedService(128);
                        }
                    }

                    // Fields are copied only when non-empty, so a response without an attribute
                    // keeps the value from an earlier step.
                    if (data.mTv.getModelName() != null && data.mTv.getModelName().length() > 0) {
                        mRegisterTV.setModelName(data.mTv.getModelName());
                    }
                    if (data.mTv.getBleMac() != null && data.mTv.getBleMac().length() > 0) {
                        // BLE and BT addresses must pass the adapter's address-format check and
                        // not be all zeros; a failure returns false after earlier fields were
                        // already merged.
                        if (!BluetoothAdapter.checkBluetoothAddress(data.mTv.getBleMac())
                                || "00:00:00:00:00:00".equals(data.mTv.getBleMac())) {
                            DLog.e(TAG, "checknUpdateData", "BLE addr format is wrong");
                            return bRet;
                        }
                        mRegisterTV.setBleMac(data.mTv.getBleMac());
                    }
                    if (data.mTv.getBtMac() != null && data.mTv.getBtMac().length() > 0) {
                        if (!BluetoothAdapter.checkBluetoothAddress(data.mTv.getBtMac())
                                || "00:00:00:00:00:00".equals(data.mTv.getBtMac())) {
                            DLog.e(TAG, "checknUpdateData", "BT addr format is wrong");

                            return bRet;
                        }
                        mRegisterTV.setBtMac(data.mTv.getBtMac());
                    }
                    // Wi-Fi, P2P and Ethernet addresses use the same NetUtil check; any failure
                    // stops merging and rejects the response.
                    if (data.mTv.getWifiMac() != null && data.mTv.getWifiMac().length() > 0) {
                        if (!NetUtil.checkWiFiMac(data.mTv.getWifiMac())) {
                            DLog.e(TAG, "checknUpdateData", "WiFi Mac format is wrong");

                            return bRet;
                        }
                        mRegisterTV.setWifiMac(data.mTv.getWifiMac());
                    }
                    if (data.mTv.getP2pMac() != null && data.mTv.getP2pMac().length() > 0) {
                        if (!NetUtil.checkWiFiMac(data.mTv.getP2pMac())) {
                            DLog.e(TAG, "checknUpdateData", "P2P Mac format is wrong");

                            return bRet;
                        }
                        mRegisterTV.setP2pMac(data.mTv.getP2pMac());
                    }
                    if (data.mTv.getEthMac() != null && data.mTv.getEthMac().length() > 0) {
                        if (!NetUtil.checkWiFiMac(data.mTv.getEthMac())) {
                            DLog.e(TAG, "checknUpdateData", "Ehternet Mac format is wrong");

                            return bRet;
                        }
                        mRegisterTV.setEthMac(data.mTv.getEthMac());
                    }
                    if (data.mTv.getApBssid() != null && data.mTv.getApBssid().length() > 0) {
                        mRegisterTV.setApBssid(data.mTv.getApBssid());
                    }
                    if (data.mTv.getApSsid() != null && data.mTv.getApSsid().length() > 0) {
                        mRegisterTV.setApSsid(data.mTv.getApSsid());
                    }

                    // The remote key is held separately from the TV object and reported through
                    // the listener.
                    if (data.mSupportedRemotekey != null && data.mSupportedRemotekey.length() > 0) {
                        mSavedRemoteKey = data.mSupportedRemotekey;
                    }
                }
                // Reached when the token matches and no address check failed, including when no TV
                // fields were merged.
                bRet = true;
            }
        }
        return bRet;
    }

    /**
     * Serializes a command as a single root element whose attributes are the non-null entries,
     * e.g. roughly <RegistrationAbort commandToken="43"/>; returns null on null input or any
     * exception.
     */
    private static String GenerateXmlData(String cmdName, LinkedHashMap<String, String> info){
        if(cmdName != null && info != null){
            try {

                DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
                Document doc = docBuilder.newDocument();
                // add elements to Document
                Element rootElement = doc.createElement(cmdName);
                // append root element to document
                doc.appendChild(rootElement);

                // Entries with null values, such as unknown attribute names, are skipped rather
                // than written as empty.
                for (Map.Entry<String, String> entry : info.entrySet()) {
                    if(entry.getKey() != null && entry.getValue() != null) {
                        Attr attrToken = doc.createAttribute(entry.getKey());
                        attrToken.setValue(entry.getValue());
                        rootElement.setAttributeNode(attrToken);
                    }
                }

                TransformerFactory tf= TransformerFactory.newInstance();
                Transformer transformer = tf.newTransformer();
                // The declaration is dropped and line breaks removed below so the whole command
                // goes over SPP as one line.
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                StringWriter writer = new StringWriter();
                transformer.transform(new DOMSource(doc), new StreamResult(writer));
                String output = writer.getBuffer().toString().replaceAll("\n|\r", "");
                DLog.s(TAG, "parseXMLData: ", "output: " + output);
                return output;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Single Handler that serializes every step, callback and timeout of the registration flow.
     */
    Handler mRegisterTVHandler = new Handler(new RegisterTVHandler());
    class RegisterTVHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {

            DLog.d(TAG, "handleMessage: ", msg.what + "");

            // Return value is always true, so no message falls through to a default handleMessage.
            switch (msg.what) {
                case MSG_INVALID:
                    break;

                // The overall timeout is armed only after the connect call succeeds.
                case MSG_CONNECT_SPP_REG:
                    if (connectDevice()) {
                        mRegisterTVHandler.sendEmptyMessageDelayed(MSG_REGISTER_TIMEOUT, REGISTER_TIMEOUT);
                    }

                    break;

                // Dropping the link leads to onConnectionStateChanged and then
                // MSG_DEVICE_DISCONNECTED, which ends the flow.
                case MSG_DISCONNECT_SPP_REG:
                    if (mSppHelper != null) {
                        mSppHelper.disconnect();
                    }
                    break;

                // The step is recorded before sending so the reply is routed to the matching
                // response code.
                case MSG_REQ_REG_START:
                case MSG_REQ_REG_ABORT:
                case MSG_REQ_REG_END:
                case MSG_REQ_SERVICE_LIST:
                case MSG_REQ_DEVIE_INFO:
                    // Must be set before sendRequestCommand so onDataReceived maps the reply
                    // correctly.
                    setCurrentState(msg.what);//update current state.
                    sendRequestCommand(msg.what);
                    break;

                // Overrides any earlier result, including success, before the link is dropped.
                case MSG_REGISTER_TIMEOUT: {
                    mRegisterResult = REGISTER_FAIL;
                    Message m = mRegisterTVHandler.obtainMessage(MSG_DISCONNECT_SPP_REG);
                    mRegisterTVHandler.sendMessage(m);
                    break;
                }

                // The abort reply is not parsed; receiving it is enough to drop the link.
                case MSG_RSP_REG_ABORT: {
                    setCurrentState(msg.what);//update current state.
                    Message m = mRegisterTVHandler.obtainMessage(MSG_DISCONNECT_SPP_REG);
                    mRegisterTVHandler.sendMessage(m);
                    break;
                }

                // The response body travels in msg.obj as the raw byte array from onDataReceived.
                case MSG_RSP_REG_START:
                case MSG_RSP_REG_END:
                case MSG_RSP_SERVICE_LIST:
                case MSG_RSP_DEVICE_INFO:
                    setCurrentState(msg.what);//update current state.
                    processResponseData(msg.what, (byte[])msg.obj);
                    break;

                // Ends the flow for every disconnect, expected or not, and reports FINISHED.
                case MSG_DEVICE_DISCONNECTED:

                    // A link lost while an end or abort reply is still awaited downgrades success,
                    // e.g. device info accepted, end request sent, then disconnect before its
                    // reply gives REGISTER_FAIL.
                    if (((getCurrentState() == MSG_REQ_REG_END) || (getCurrentState() == MSG_REQ_REG_ABORT))
                            && mRegisterResult == REGISTER_SUCCESS) {
                        DLog.e(TAG, "handleMessage: ", "MSG_DEVICE_DISCONNECTED but req state.");
                        mRegisterResult = REGISTER_FAIL;
                    }

                    // The listener receives the final result together with the TV data merged so
                    // far.
                    RegistrationStateCallback(REGISTER_FINISHED);
                    break;

                default:
                    break;
            }

            return true;
        }
    }
}
