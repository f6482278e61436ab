/*
 * Builds a "tvinfo" request; setMobileName writes mobile_name straight into the underlying JSON
 * and only prints a JSONException.
 */
package com.samsung.android.easysetup.esmanager.message;

import org.json.JSONException;
import org.json.JSONObject;

public class TVInfoRequest extends BaseRequest {
	public TVInfoRequest() {
		super("tvinfo");
	}

	public TVInfoRequest(JSONObject jobj) {
		super(jobj);
	}

	public void setMobileName(String mobileName) {
		try {
			getJson().put("mobile_name", mobileName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
