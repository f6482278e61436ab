/*
 * Holds one protocol message as a JSON object and defines the key and value constants shared by
 * every command. The "type", "cmd" and optional "cid" entries are also kept in fields. The setters
 * for type, cmd and cid write both the field and the JSON, while the put and get helpers read and
 * write any payload key on the same object. The JSON constructor reparses its input's text, so
 * later puts leave the caller's object unchanged. Subclasses fix the type, and MessageManager
 * sends getJson() as text and rebuilds received messages through the JSON constructor.
 */
package com.samsung.android.easysetup.esmanager.message;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseMessage {
	public static final String KEY_TYPE_STR = "type";
	public static final String KEY_CMD_STR = "cmd";
	public static final String KEY_CID_STR = "cid";
	
	public static final String RSP_KEY_RESULT_STR = "result";
	public static final String RSP_KEY_REASON_STR = "reason";
	public static final String RSP_KEY_MSG_STR = "msg";
	
	public static final String RSP_VALUE_RESULT_OK = "OK";
	public static final String RSP_VALUE_RESULT_FAIL = "FAIL";
	
	// type
	public static final String TYPE_REQUEST_STR = "req";
	public static final String TYPE_RESPONE_STR = "rsp";
	
	// command
	public static final String CMD_SACCOUNT_STR = "saccount";
	public static final String CMD_TVINFO_STR = "tvinfo";
	public static final String CMD_WIFICON_STR = "wificon";
	public static final String CMD_MOBILEINFO_STR = "mobileinfo";
	public static final String CMD_MSG_STR = "smsg";
	public static final String CMD_PAIRING_STR = "pairing";
	
	// samsung account cmd key 
	public static final String SACCOUNT_KEY_ACCESSCODE_STR = "access_code";
	public static final String SACCOUNT_KEY_LOGINID_STR = "login_id";
	public static final String SACCOUNT_KEY_USERID_STR = "user_id";

	// wifi config cmd key 
	public static final String WIFICONFIG_KEY_BSSID_STR = "bssid";
	public static final String WIFICONFIG_KEY_MAC_WIFI_STR = "M_WIFI";
	public static final String WIFICONFIG_KEY_MAC_P2P_STR = "M_P2P";
	public static final String WIFICONFIG_KEY_IP_WIFI_STR = "IP_WIFI";
	public static final String WIFICONFIG_KEY_FREQ = "ap_freq";
	public static final String WIFICONFIG_KEY_SSID_STR = "scan_ssid";
	public static final String WIFICONFIG_KEY_KEY_MGMT_INT = "key_mgmt";
	public static final String WIFICONFIG_KEY_PASSPHRASE_STR = "passphrase";
	public static final String WIFICONFIG_KEY_SA_INFO = "sa_info";

	// mobile info cmd key
	public static final String MOBILEINFO_KEY_DATATYPES_STR = "data_types";
	// mobile info cmd value
	public static final int MOBILEINFO_VALUE_KEY_DATA_TYPE_SAMSUNGACCOUNT = 2;
	public static final int MOBILEINFO_VALUE_KEY_DATA_TYPE_WIFI = 1;
	
	// wifi config cmd value
	public static final int WIFICONFIG_VALUE_KEY_MGMT_OPEN = 0;
	public static final int WIFICONFIG_VALUE_KEY_MGMT_SHARED_WEP = 1;
	public static final int WIFICONFIG_VALUE_KEY_MGMT_WPAPSK_TKIP = 2;
	public static final int WIFICONFIG_VALUE_KEY_MGMT_WPAPSK_AES = 3;
	public static final int WIFICONFIG_VALUE_KEY_MGMT_WPAPSK_TKIPAES = 4;
	public static final int WIFICONFIG_VALUE_KEY_MGMT_WPA2PSK_TKIP = 5;
	public static final int WIFICONFIG_VALUE_KEY_MGMT_WPA2PSK_AES = 6;
	public static final int WIFICONFIG_VALUE_KEY_MGMT_WPA2PSK_TKIPAES = 7;
	public static final int WIFICONFIG_VALUE_KEY_MGMT_WPA2WPA_MIZED_PSK = 8;
	
	
	// TV Cmd Key
	public static final String TVINFO_KEY_MODEL_STR = "model";
	public static final String TVINFO_KEY_DUID_STR = "DUID";
	public static final String TVINFO_KEY_DISPLAYTYPE_STR = "display_type";
	public static final String TVINFO_KEY_DISPLAYSIZE_STR = "display_size";
	public static final String TVINFO_KEY_MOBILENAME_STR = "mobile_name";
	
	//pairing cmd key
	public static final String PAIRING_KEY_PIN_STR = "PIN";
	public static final String PAIRING_KEY_METHOD_INT = "method";
	
	public static final int PAIRING_VALUE_METHOD_PIN = 0;
	public static final int PAIRING_VALUE_METHOD_SOUND = 1;
	
	/**
	 * The placeholders "TYPE" and "CMD" exist only in the fields, not in the JSON, until a setter
	 * or the JSON constructor replaces them.
	 */
	private String mType = "TYPE";
	private String mCmd = "CMD";
	private String mCid = "";
	private JSONObject mData = new JSONObject();
	
	/**
	 * MessageManager keeps an outgoing request for response matching only when this callback is
	 * set.
	 */
	protected MessageCallback mMessageCallback = null;
	
	public BaseMessage(String type) {
		setType(type);
	}
	public BaseMessage(String type, String cmd) {
		setType(type);
		setCmd(cmd);
	}
	
	/**
	 * The copy into mData happens before the lookups. If "type" is missing, both fields keep their
	 * placeholders; if only "cmd" is missing, only cmd keeps its placeholder.
	 */
	public BaseMessage(JSONObject json) {
		try {
			mData = new JSONObject(json.toString());
			mType = json.getString(KEY_TYPE_STR);
			mCmd = json.getString(KEY_CMD_STR);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// "cid" is optional, so it is read in its own try, apart from type and cmd; when it is
		// absent, mCid stays empty.
		try {
			if (json.has(KEY_CID_STR)) {
				mCid = json.getString(KEY_CID_STR);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getType() {
		return mType;
	}

	public String getCmd() {
		return mCmd;
	}

	public String getCid() {
		return mCid;
	}
		
	/**
	 * Keeps the field and the JSON entry in step; MessageManager calls this on each outgoing
	 * request before it is sent as text.
	 */
	public void setCid(String cid) {
		mCid = cid;
		try {
			mData.put(KEY_CID_STR, cid);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void setType(String type) {
		mType = type;
		try {
			mData.put(KEY_TYPE_STR, type);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setCmd(String cmd) {
		mCmd = cmd;
		try {
			mData.put(KEY_CMD_STR, cmd);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces the JSON as a whole without touching mType, mCmd or mCid, so the getters can then
	 * differ from what getJson() holds.
	 */
	public void setData(JSONObject data) {
		mData = data;
	}

	/**
	 * Returns the held object itself, so what the caller changes is what gets sent.
	 */
	public JSONObject getJson() {
		return mData;
	}

	public static interface MessageCallback {
		public void OnMessage(BaseMessage msg);
	}

	public void setMessageCallback(MessageCallback cb) {
		mMessageCallback = cb;
	}

	public MessageCallback getMessageCallback() {
		return mMessageCallback;
	}
	
	public void putStringValue(String key, String value) {
		try {
			mData.put(key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void putIntValue(String key, int value) {
		try {
			mData.put(key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when the key is absent; a read failure is printed and also gives null.
	 */
	public String getStringValue(String key) {
		try {
			if( mData.has(key) == true ) {
				return mData.getString(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Falls back to defValue when the key is absent or cannot be read as an int, e.g.
	 * getIntValue("data_types", 0) on a message without that key returns 0.
	 */
	public int getIntValue(String key, int defValue) {
		try {
			if( mData.has(key) == true ) {
				defValue = mData.getInt(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defValue;
	}
}
