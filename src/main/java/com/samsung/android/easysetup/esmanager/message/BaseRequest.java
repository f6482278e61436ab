/*
 * Marks messages as requests: each constructor sets type "req", overriding any type in received
 * JSON.
 */
package com.samsung.android.easysetup.esmanager.message;

import org.json.JSONObject;

public abstract class BaseRequest extends BaseMessage {
	
	public BaseRequest() {
		super(TYPE_REQUEST_STR);
	}
	
	public BaseRequest(String cmd) {
		super(TYPE_REQUEST_STR, cmd);
	}
	
	public BaseRequest(JSONObject json) {
		super(json);
		setType(TYPE_REQUEST_STR);
	}

}
