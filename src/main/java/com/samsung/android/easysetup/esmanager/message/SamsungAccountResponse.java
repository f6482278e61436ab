/*
 * Typed "saccount" response, either created empty or wrapping received JSON, with no accessors of
 * its own.
 */
package com.samsung.android.easysetup.esmanager.message;

import org.json.JSONObject;

public class SamsungAccountResponse extends BaseResponse {

	public SamsungAccountResponse() {
		super("saccount");
	}

	public SamsungAccountResponse(JSONObject data) {
		super(data);
	}

}
