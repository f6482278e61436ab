/*
 * Routes protocol messages between a transporter and the app. sendMessage stamps each request with
 * a fresh cid, remembers the request when it has a callback, and hands the JSON bytes to the
 * transporter. CreateMessage turns incoming bytes into typed messages and pushRecvedQ queues them.
 * A daemon thread started in the constructor takes them one at a time, giving requests to the
 * RequestHandler on that thread and pairing responses with their pending request by cid.
 */
package com.samsung.android.easysetup.esmanager.message;

import com.samsung.android.easysetup.App;
import com.samsung.android.easysetup.esmanager.util.Configuration;
import com.samsung.android.easysetup.utils.DLog;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageManager {
	private static final String TAG = "MsgMgr";
	private static final int MAX_RECVED_QUEUE = 1000;
	
	/**
	 * Picks the class from cmd and type, and any type other than "req" yields the response class,
	 * e.g. type "rsp" with cmd "tvinfo" gives TVInfoResponse. Commands "smsg" and "pairing", or a
	 * missing type or cmd, yield null.
	 */
	public static BaseMessage CreateMessage(byte[] data) {
		BaseMessage ret = null;
		try {
			if(data==null) {
				DLog.e(TAG, "CreateMessage", "data is null");
			} else {
			
				String str = new String(data);
				if (Configuration.DEBUG) {
					DLog.s(TAG, "CreateMessage", "onCreate : '" + str + "'");
				}
				JSONObject json = new JSONObject(str);
				String type = json.getString(BaseMessage.KEY_TYPE_STR);
				String cmd = json.getString(BaseMessage.KEY_CMD_STR);
	
				if (BaseMessage.CMD_WIFICON_STR.equals(cmd)) {
					ret = type.equals(BaseMessage.TYPE_REQUEST_STR) ? new WifiConfigRequest(
							json) : new WifiConfigResponse(json);
				} else if (BaseMessage.CMD_SACCOUNT_STR.equals(cmd)) {
					ret = type.equals(BaseMessage.TYPE_REQUEST_STR) ? new SamsungAccountRequest(
							json) : new SamsungAccountResponse(json);
				} else if (BaseMessage.CMD_TVINFO_STR.equals(cmd)) {
					ret = type.equals(BaseMessage.TYPE_REQUEST_STR) ? new TVInfoRequest(json)
							: new TVInfoResponse(json);
				} else if (BaseMessage.CMD_MOBILEINFO_STR.equals(cmd)) {
					ret = type.equals(BaseMessage.TYPE_REQUEST_STR) ? new MobileInfoRequest(
							json) : new MobileInfoResponse(json);
				} else {
					DLog.d(TAG, "CreateMessage", "unknown command:" + cmd);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	private final BlockingQueue<BaseMessage> mRecvQ = new ArrayBlockingQueue<BaseMessage>(MAX_RECVED_QUEUE);
	private final Thread mMsgHandlerThread = new Thread() {
		@Override
		public void run() {
			DLog.i(TAG, "mMsgHandlerThread start", "");
			handleMsg();
			DLog.i(TAG, "mMsgHandlerThread end", "");
		}
	};

	/**
	 * Drops pending requests and queued messages, but the handler thread keeps running, blocked on
	 * the empty queue.
	 */
	public void end() {
		mRequests.clear();
		mRecvQ.clear();
	}
	
	public MessageManager() {
		mMsgHandlerThread.setDaemon(true);
		mMsgHandlerThread.start();
	}

	private final ConcurrentHashMap<String, BaseRequest> mRequests = new ConcurrentHashMap<String, BaseRequest>();

	private RequestHandler mRequestHandler = null;
	
	public RequestHandler getRequestHandler() {
		return mRequestHandler;
	}

	public void setRequestHandler(RequestHandler reqH) {
		mRequestHandler = reqH;
	}

	private Transporter mTransporter = null;
	private int mNextCid = 0;

	public int getNextCid() {
		return mNextCid;
	}

	public String getCid() {
		// Returns the current counter and then advances it, so cids run "0", "1", "2"; getNextCid
		// reads without advancing.
		return "" + mNextCid++;
	}

	public void sendMessage(BaseMessage msg) {
		DLog.d(TAG, "sendMessage", "bt sending msg:" + msg);
		if (msg instanceof BaseRequest) {
			msg.setCid(getCid());
			final BaseRequest req = (BaseRequest) msg;
			// Only requests with a callback are kept, so a response to any other request finds no
			// entry and is dropped in handleMsg.
			if (msg.getMessageCallback() != null) {
				mRequests.put(req.getCid(), req);
			}
		}

		DLog.d(TAG, "sendMessage", "bt reqQ:" + mRequests.size());
		// Without a transporter nothing is sent, though a request with a callback stays pending.
		if (mTransporter != null) {
			mTransporter.sendMessageInByte(msg.getJson().toString().getBytes());
		}
	}

	public void handleMsg() {
		try {
			for (;;) {
				final BaseMessage msg = mRecvQ.take();
				if (msg.getType().equals(BaseMessage.TYPE_REQUEST_STR)) {
					if (mRequestHandler != null) {
						mRequestHandler.onRequest((BaseRequest) msg);
					} 
				} else if (msg.getType().equals(BaseMessage.TYPE_RESPONE_STR)) {
					final BaseResponse rsp = (BaseResponse) msg;
					// Uses remove rather than get, so a second response with the same cid is
					// dropped.
					final BaseRequest req = mRequests.remove(rsp.getCid());
					if (rsp == null || req == null) {
						continue;
					}

					DLog.d(TAG, "handleMsg", String.format("rspcmd:%s, reqcmd:%s",
							rsp.getCmd(), req.getCmd()));

					// On a cmd mismatch the response is discarded, and because the request was
					// already removed, its callback never fires.
					if (!req.getCmd().equals(rsp.getCmd())) {
						DLog.e(TAG, "handleMsg", "invalid response");
						continue;
					}

					rsp.setRequest(req);
					if (req != null && req.getMessageCallback() != null) {
						// The callback runs through App's post instead of on this handler thread.
						App.getApp().post(new Runnable() {
							@Override
							public void run() {
								req.getMessageCallback().OnMessage(rsp);
							}
						});
					}
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		DLog.i(TAG, "handleMsg", "end of listen");
	}

	public static interface Transporter {
		public boolean sendMessageInByte(byte[] msg);
	}

	public static interface RequestHandler {
		public void onRequest(BaseRequest req);
	}

	public Transporter getTransporter() {
		return mTransporter;
	}

	public void setTransporter(Transporter mTransporter) {
		DLog.i(TAG, "setTransporter", "mTransporter is "+mTransporter);
		this.mTransporter = mTransporter;
	}
	
	public void pushRecvedQ(BaseMessage msg) {
		if(msg!=null) {
			// add throws IllegalStateException once 1000 messages are waiting; null messages are
			// ignored.
			mRecvQ.add(msg); 
			return;
		}
	}
}
