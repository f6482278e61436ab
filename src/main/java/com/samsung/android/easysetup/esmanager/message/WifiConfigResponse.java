/*
 * Carries a "wificon" response with three string fields under M_WIFI, IP_WIFI and M_P2P, read and
 * written directly on the underlying JSON. MobileInfoResponse.getWificon builds one of these from
 * its nested object. Getters return null when a key is missing, because getString then throws and
 * the exception is only printed.
 */
package com.samsung.android.easysetup.esmanager.message;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiConfigResponse extends BaseResponse {

	public WifiConfigResponse() {
		super("wificon");
	}

	public WifiConfigResponse(JSONObject data) {
		super(data);
	}

	public String getMACWifi() {
		String mac = null;
		try {
			mac = getJson().getString("M_WIFI");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return mac;
	}

	public String getIPWifi() {
		String ip = null;
		try {
			ip = getJson().getString("IP_WIFI");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ip;
	}

	public String getMACP2P() {
		String mac = null;
		try {
			mac = getJson().getString("M_P2P");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return mac;
	}

	public void setMacWifi(String value) {
		try {
			getJson().put("M_WIFI", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setMacP2P(String value) {
		try {
			getJson().put("M_P2P", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setIpWifi(String value) {
		try {
			getJson().put("IP_WIFI", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
