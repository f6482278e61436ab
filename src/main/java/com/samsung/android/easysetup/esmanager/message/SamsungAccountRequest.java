/*
 * Builds or reads a "saccount" request with three string fields, user_id, login_id and
 * access_code; each setter writes the key that its matching getter reads.
 */
package com.samsung.android.easysetup.esmanager.message;

import org.json.JSONObject;

public class SamsungAccountRequest extends BaseRequest {
	public SamsungAccountRequest() {
		super("saccount");
	}

	public SamsungAccountRequest(JSONObject obj) {
	  super(obj);
	}
	
	public void setUserId(String userid) {
		putStringValue("user_id", userid);
	}
	
	public void setLoginId(String loginId) {
		putStringValue("login_id", loginId);
	}
	
	public void setAccessCode(String accessCode) {
		putStringValue("access_code", accessCode);
	}
	
	public String getUserId() {
		return getStringValue("user_id");
	}
	
	public String getLoginId() {
		return getStringValue("login_id");
	}
	
	public String getAccessCode() {
		return getStringValue("access_code");
	}
}
