/*
 * Wraps the native sakep-client library's SakepClient, which is loaded when the class initializes.
 * The constructor seeds the context with the PIN and its reverse, e.g. "1234" and "4321". The
 * parse methods return the native status, which EKEChannel treats as success only when it is 0,
 * and the generate methods return the native buffer's bytes.
 */
package com.samsung.android.easysetup.esmanager.message;

import com.samsung.android.easysetup.esmanager.util.Configuration;
import com.samsung.android.easysetup.utils.DLog;
import com.samsung.security.client.jni.Buffer;
import com.samsung.security.sakep.client.SakepClient;

public class EKE_Client {
	private static final String TAG = "EKE_Client";
	
	// load the library
	static {
		System.loadLibrary("sakep-client");
	}
	
	SakepClient cBridge = new SakepClient();
	
	public EKE_Client(String PIN) {
		String NIP = new StringBuffer(PIN).reverse().toString();
		cBridge.initSPCContext( PIN, NIP);
	}
	
	public int parseClientHello(byte[] clientHello) {
		int result =cBridge.parseClientHello(clientHello, clientHello.length);
		DLog.d(TAG, "parseClientHello:", " "+result);
		return result;
	}

	public int parseClientAck(byte[] clientAck) {
		int result =cBridge.parseClientAck(clientAck, clientAck.length);
		DLog.d(TAG, "parseClientAck:", " "+result);
		return result;
	}
	
	public byte[] generateServerHelloMsg() {
		Buffer buf = cBridge.generateServerHello();
		return buf.getBuffer();
	}
	
	public byte[] generateServerAckMsg() {
		Buffer buf = cBridge.generateServerAck();
		return buf.getBuffer();
	}
	
	public byte[] generateServerMsg(String oriMsg) {
		if(Configuration.DEBUG)
			DLog.s(TAG, "generateServerMsg", "encoding..:"+oriMsg);
		Buffer buf = cBridge.generateRecordMsg(oriMsg);
		return buf.getBuffer();
	}

	/**
	 * Decrypts one record payload into the plaintext JSON bytes that EKEChannel passes to
	 * CreateMessage.
	 */
	public byte[] parseClientMsg(byte[] encByte) {
		Buffer buf = cBridge.parseRecordMsg(encByte, encByte.length);
		if(Configuration.DEBUG)
			DLog.s(TAG, "parseClientMsg", "decoded..:"+new String(buf.getBuffer()));
		return buf.getBuffer();
	}
}
