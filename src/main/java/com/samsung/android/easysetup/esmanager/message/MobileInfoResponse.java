/*
 * Wraps a "mobileinfo" response whose JSON holds an integer data_types field and optional nested
 * "wificon" and "saccount" objects. Getters wrap a nested object in a new WifiConfigResponse or
 * SamsungAccountResponse, and setters store the child's JSON under the same key in this object.
 */
package com.samsung.android.easysetup.esmanager.message;

import org.json.JSONObject;

public class MobileInfoResponse extends BaseResponse {

	public MobileInfoResponse() {
		super("mobileinfo");
	}

	public MobileInfoResponse(JSONObject data) {
		super(data);
	}

	/**
	 * 0 is passed to getIntValue as the fallback for data_types.
	 */
	public int getDataTypes() {
		return getIntValue("data_types", 0);
	}

	public void setDataTypes(int types) {
		putIntValue("data_types", types);
	}

	/**
	 * Returns null when the JSON is null, when the key is absent, or when the value is not an
	 * object; in the last case the exception is printed, not thrown.
	 */
	public WifiConfigResponse getWificon() {
		JSONObject rsp = getJson();

		if (rsp != null) {
			if (rsp.has("wificon")) {
				try {
					JSONObject data = rsp.getJSONObject("wificon");
					return new WifiConfigResponse(data);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	public SamsungAccountResponse getSaccount() {
		JSONObject rsp = getJson();

		if (rsp != null) {
			if (rsp.has("saccount")) {
				try {
					JSONObject data = rsp.getJSONObject("saccount");
					return new SamsungAccountResponse(data);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * A null obj makes obj.getJson() throw inside the try, so the call only prints the error and
	 * adds nothing.
	 */
	public void setSaccount(SamsungAccountResponse obj) {
		JSONObject rsp = getJson();
		if (rsp != null) {
			try {
				rsp.put("saccount", obj.getJson());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setWifi(WifiConfigResponse obj) {
		JSONObject rsp = getJson();
		if (rsp != null) {
			try {
				rsp.put("wificon", obj.getJson());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
