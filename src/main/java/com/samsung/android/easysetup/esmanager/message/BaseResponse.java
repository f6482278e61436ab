/*
 * Response messages of type "rsp" that carry a "result" of "OK" or "FAIL", a reason and a msg in
 * the JSON payload, plus a link to the request they answer. MessageManager sets that link through
 * setRequest only after cid and cmd match.
 */
package com.samsung.android.easysetup.esmanager.message;

import org.json.JSONObject;

public abstract class BaseResponse extends BaseMessage {
	protected BaseRequest mReq = null;

	public BaseResponse() {
		super(TYPE_RESPONE_STR);
	}
	
	public BaseResponse(String cmd) {
		super(TYPE_RESPONE_STR);
		setCmd(cmd);
	}

	/**
	 * Unlike BaseRequest, keeps whatever type the JSON carries.
	 */
	public BaseResponse(JSONObject json) {
		super(json);
	}

	public void setRequest(BaseRequest req) {
		mReq = req;
	}

	public BaseRequest getRequest() {
		return mReq;
	}
	
	public void setResultOK() {
		putStringValue(RSP_KEY_RESULT_STR, RSP_VALUE_RESULT_OK);
	}
	
	public void setResultFail() {
		putStringValue(RSP_KEY_RESULT_STR, RSP_VALUE_RESULT_FAIL);
	}

	public void setReason(String reason) {
		putStringValue(RSP_KEY_REASON_STR, reason);
	}

	public void setMessage(String msg) {
		putStringValue(RSP_KEY_MSG_STR, msg);
	}
	
	public String getResult() {
		return getStringValue(RSP_KEY_RESULT_STR);
	}

	public String getReason() {
		return getStringValue(RSP_KEY_REASON_STR);
	}

	public String getMessage() {
		return getStringValue(RSP_KEY_MSG_STR);
	}
}
