/*
 * Requests mobile info, optionally embedding a Wi-Fi config request and an account request as
 * nested JSON under the "wificon" and "saccount" keys, along with a data_types integer.
 */
package com.samsung.android.easysetup.esmanager.message;

import org.json.JSONObject;

public class MobileInfoRequest extends BaseRequest {

	private WifiConfigRequest wifiCon;
	private SamsungAccountRequest saccount;

	public MobileInfoRequest() {
		super(CMD_MOBILEINFO_STR);
	}

	/**
	 * When built from received JSON, the nested entries stay in the payload, but wifiCon and
	 * saccount stay null.
	 */
	public MobileInfoRequest(JSONObject json) {
		super(json);
	}

	public WifiConfigRequest getWifiCon() {
		return wifiCon;
	}

	public void setWifiCon(WifiConfigRequest wifiCon) {
		this.wifiCon = wifiCon;
		JSONObject req = getJson();
		if(req != null && wifiCon != null) {
			try {
				req.put(CMD_WIFICON_STR, wifiCon.getJson());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public SamsungAccountRequest getSaccount() {
		return saccount;
	}

	public void setSaccount(SamsungAccountRequest saccount) {
		this.saccount = saccount;
		JSONObject req = getJson();
		if(req != null) {
			try {
				req.put(CMD_SACCOUNT_STR, saccount.getJson());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setDataTypes(int types) { 
		this.putIntValue(MOBILEINFO_KEY_DATATYPES_STR, types);
	}
	
	public int getDataTypes() {
		// Returns 0 when data_types is absent.
		return this.getIntValue(MOBILEINFO_KEY_DATATYPES_STR, 0);
	}
	
}
