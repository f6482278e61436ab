/*
 * Reads and writes the model, display_type, display_size and DUID strings of a "tvinfo" response
 * directly on the underlying JSON object. Each getter returns null when its key is missing,
 * because getString then throws a JSONException that is only printed. Setters print rather than
 * throw on failure, so callers get no error signal.
 */
package com.samsung.android.easysetup.esmanager.message;

import org.json.JSONException;
import org.json.JSONObject;

public class TVInfoResponse extends BaseResponse {

	public TVInfoResponse() {
		super("tvinfo");
	}

	public TVInfoResponse(JSONObject data) {
		super(data);
	}

	public String getModel() {
		String model = null;
		try {
			model = getJson().getString("model");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return model;
	}

	public String getDisplayType() {
		String result = null;
		try {
			result = getJson().getString("display_type");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads display_size, the same key that setDisplaySize writes.
	 */
	public String getDisplayize() {
		String result = null;
		try {
			result = getJson().getString("display_size");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The key is the upper-case "DUID", so received JSON using any other casing yields null here.
	 */
	public String getDUID() {
		String result = null;
		try {
			result = getJson().getString("DUID");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void setDUID(String value) {
		try {
			getJson().put("DUID", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setModel(String value) {
		try {
			getJson().put("model", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setDisplayType(String value) {
		try {
			getJson().put("display_type", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setDisplaySize(String value) {
		try {
			getJson().put("display_size", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
