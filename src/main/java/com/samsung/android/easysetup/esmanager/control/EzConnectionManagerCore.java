/*
 * Singleton facade over one RFComm link: it owns an RFCommManager as the transport and a
 * MessageManager that frames messages, and it relays link and message events to one registered
 * ConnectionManagerCallback. Callers start a link with startRFCommClientMode and send through
 * sendMessage or sendMsgAsync. The RFComm threads call back into onRFCommConnected,
 * onRFCommDisconnected, onError, onConnectionFailed and OnDataRecved, and MessageManager hands
 * parsed requests to onRequest. Each callback is posted through App.getApp().post instead of being
 * called on the reporting thread. The callback field is read again inside each posted Runnable, so
 * a callback cleared in between is not called.
 */
package com.samsung.android.easysetup.esmanager.control;

import com.samsung.android.easysetup.App;
import com.samsung.android.easysetup.esmanager.message.BaseMessage;
import com.samsung.android.easysetup.esmanager.message.BaseRequest;
import com.samsung.android.easysetup.esmanager.message.MessageManager;
import com.samsung.android.easysetup.esmanager.util.Configuration;
import com.samsung.android.easysetup.esmanager.util.SideWorkingQueue;
import com.samsung.android.easysetup.utils.DLog;

public class EzConnectionManagerCore implements MessageManager.RequestHandler {
    private static final String TAG = "EzConnectionManagerCore";

    private RFCommManager mRfCommManager;
    private MessageManager mMessageManager;
    /**
     * The single listener for all events; while it is null, events are dropped, except that
     * OnDataRecved still queues received data.
     */
    private ConnectionManagerCallback mConnectionManagerCallback = null;
    /**
     * ConnectThread reads this when it runs to choose a secure or insecure RFComm socket, so it
     * must be set before startRFCommClientMode to affect that attempt.
     */
    private boolean mRFCommSecurity = false;

    @Override
    public void onRequest(BaseRequest req) {
        DLog.i(TAG, "onRequest", "req.getJson" + req.getJson().toString());

        final BaseRequest request = req;
        // Requests that MessageManager parses are dropped when no callback is set.
        if (mConnectionManagerCallback != null)
            App.getApp().post(new Runnable() {

                @Override
                public void run() {
                    if (mConnectionManagerCallback != null) {
                        mConnectionManagerCallback.onRequest(request);
                    }
                }
            });
    }

    public interface ConnectionManagerCallback {

        void onErr(String string, boolean cutChannel);

        void onRequest(BaseRequest request);

        void onConnectionFailed(String errMsg);

        void onDisConnected();

        void onConnected();

    }

    /**
     * Runs once, for sInstance. RFComm is installed as the transporter here, so MessageManager
     * sends over the raw link until RFCommManager.onConnected swaps in the EKE channel.
     */
    private EzConnectionManagerCore() {
        mRfCommManager = new RFCommManager();
        mMessageManager = new MessageManager();

        mMessageManager.setRequestHandler(this);
        setRFCommMode();
    }

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static EzConnectionManagerCore sInstance = new EzConnectionManagerCore();


    public static EzConnectionManagerCore getInstance() {
        return sInstance;
    }

    public void setRFCommMode() {
        mMessageManager.setTransporter(mRfCommManager);
    }


    public void stopRFComm() {
        DLog.d(TAG, "stopRFComm..", "");
        if (mRfCommManager != null) {
            DLog.d(TAG, "stopRFComm.. mgr..", "");
            mRfCommManager.stop();
        }

    }

    public boolean isRFCommRunning() {
        return mRfCommManager.isRunning();
    }

    public boolean isRFCommServer() {
        return mRfCommManager.isServer();
    }

    public boolean isRFCommClient() {
        return mRfCommManager.isClient();
    }

    public void sendMessage(BaseMessage message) {
        mMessageManager.sendMessage(message);
    }

    /**
     * RFCommManager only stores the PIN and reads it when a link connects to build the EKE
     * channel, so it must be set before the connection completes; the debug log masks it.
     */
    public void setPIN(String pin) {
        if (Configuration.DEBUG) {
            DLog.s(TAG, "SET_PIN", "pin: ******");
        }
        mRfCommManager.setPIN(pin);
    }

    public MessageManager getMessageManager() {
        return mMessageManager;
    }


    /**
     * RFComm Thread로 부터 Callback
     */

    public void onRFCommConnected() {
        DLog.i(TAG, "onRFCommConnected", " " + mConnectionManagerCallback);
        if (mConnectionManagerCallback != null) {
            App.getApp().post(new Runnable() {
                @Override
                public void run() {
                    if (mConnectionManagerCallback != null) {
                        mConnectionManagerCallback.onConnected();
                    }
                }
            });
        }
    }

    public void onRFCommDisconnected() {
        if (mConnectionManagerCallback != null) {
            App.getApp().post(new Runnable() {
                @Override
                public void run() {
                    if (mConnectionManagerCallback != null) {
                        DLog.e(TAG, "onRFCommDisconnected", "mConnectionManagerCallback != null");
                        mConnectionManagerCallback.onDisConnected();
                    }
                }
            });
        }
    }

    /**
     * The connect runs on RFCommClient's thread, so the outcome arrives later: through
     * onConnectionFailed or onError, or through onRFCommConnected once the EKE handshake is ready.
     */
    public void startRFCommClientMode(String address) {
        mRfCommManager.startClientMode(address);
    }

    public void onError(final String msg, final boolean cutChannel) {

        // ConnectThread calls this with cutChannel true when no socket could be created;
        // cutChannel is passed on unchanged for the callback to act on.
        if (mConnectionManagerCallback != null) {
            App.getApp().post(new Runnable() {
                @Override
                public void run() {
                    if (mConnectionManagerCallback != null) {
                        mConnectionManagerCallback.onErr(msg, cutChannel);
                    }
                }
            });
        }

    }

    public void onConnectionFailed(final String errMsg) {

        if (mConnectionManagerCallback != null) {

            App.getApp().post(new Runnable() {
                @Override
                public void run() {
                    if (mConnectionManagerCallback != null) {
                        mConnectionManagerCallback.onConnectionFailed(errMsg);
                    }
                }
            });
        }
    }

    /**
     * Network 로부터 Data 를 받으면 Callback 호출
     */
    public void OnDataRecved(final byte[] data) {
        // The callback sees the payload as text through onErr with cutChannel false, and the bytes
        // are queued to MessageManager whether or not a callback is set. The Runnable holds the
        // same array and builds the String only when it runs.
        if (mConnectionManagerCallback != null) {

            App.getApp().post(new Runnable() {

                @Override
                public void run() {
                    if (mConnectionManagerCallback != null) {
                        mConnectionManagerCallback.onErr("IN:'" + new String(data) + "'", false);
                    }
                }
            });
        }
        mMessageManager.pushRecvedQ(MessageManager.CreateMessage(data));

    }


    public ConnectionManagerCallback getConnectionManagerCallback() {
        return mConnectionManagerCallback;
    }

    public void setConnectionManagerCallback(ConnectionManagerCallback mConnectionManagerCallback) {
        this.mConnectionManagerCallback = mConnectionManagerCallback;
    }

    /**
     * Stops the link first, which clears the transporter and cancels the receive thread, and only
     * then ends MessageManager.
     */
    public void end() {
        DLog.i(TAG, "end", "all");
        stopRFComm();
        mMessageManager.end();
    }

    public boolean getRFCommSecurity() {
        return mRFCommSecurity;
    }

    public void setRFCommSecurity(boolean b) {
        mRFCommSecurity = b;
    }

    /**
     * Moves the send onto SideWorkingQueue so the caller does not block on the socket write.
     */
    public void sendMsgAsync(final BaseMessage msg) {
        SideWorkingQueue.post(new Runnable() {
            @Override
            public void run() {
                EzConnectionManagerCore.getInstance().sendMessage(msg);
            }
        });
    }
}
