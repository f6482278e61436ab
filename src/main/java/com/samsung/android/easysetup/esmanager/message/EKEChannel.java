/*
 * Wraps a real transporter in a PIN-based key exchange run through EKE_Client, then encrypts
 * outgoing bytes and decrypts incoming ones for MessageManager. Outside server mode, onConnected
 * sends the hello. A received 0x13 hello is parsed and answered with a 0x14 ack, and a valid 0x15
 * ack schedules onReady 250 ms later. setRealTransporter must be called before onConnected or any
 * send, since every outbound frame goes through that transporter. Listener callbacks are posted to
 * SideWorkingQueue.
 */
package com.samsung.android.easysetup.esmanager.message;

import com.samsung.android.easysetup.esmanager.message.MessageManager.Transporter;
import com.samsung.android.easysetup.esmanager.util.SideWorkingQueue;
import com.samsung.android.easysetup.utils.DLog;

public class EKEChannel implements MessageManager.Transporter {
	private static String TAG = "EKEChannel";
	private Transporter transporter = null;
	private MessageManager messageManager = null;
	private EKE_Client eke_client;
	/**
	 * Defaults to false; setServerMode(true) also discards eke_client.
	 */
	private boolean isServer = false;
	
	public interface OnEKEEventListener {
		public void onReady();
		public void onError(String msg);
	}
	private OnEKEEventListener onEKEEventListener;
	
	public EKEChannel(String PIN, MessageManager messageManager, OnEKEEventListener onEKEEventListener) {
		this.messageManager = messageManager;
		this.onEKEEventListener = onEKEEventListener;
		eke_client = new EKE_Client(PIN);
	}
	
	public void setServerMode(boolean isServer) {
		this.isServer = isServer;
		if(isServer)
			eke_client = null;
	}
	
	public void onConnected(){
		DLog.d(TAG, "onConnected", "");
		if(isServer == false)
			sendSetupAndHello();
	}
	
	public void onDisconnected(){
		DLog.d(TAG, "onDisconnected", "");
	}
	
	/**
	 * Delivers the error to the listener after 250 ms via SideWorkingQueue; a null listener drops
	 * it.
	 */
	public void onServerErrorWhileConnectionMaking(final String msg) {
		DLog.d(TAG, "onServerErrorWhileConnectionMaking:", ""+msg);
		SideWorkingQueue.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(onEKEEventListener!=null)
					onEKEEventListener.onError(msg);
			}
		}, 250);
	}

	public void onClientErrorWhileConnectionMaking(final String msg) {
		DLog.d(TAG, "onClientErrorWhileConnectionMaking:", ""+msg);
		SideWorkingQueue.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(onEKEEventListener!=null)
					onEKEEventListener.onError(msg);
			}
		}, 250);
	}

	/**
	 * Frames 0x11, 0x12 and 0x14 are only logged. Hello and data frames are processed in either
	 * role, after a log line when the role looks mismatched, while 0x15 is processed only outside
	 * server mode.
	 */
	public void onDataRecved(ByteFormatMessage literalMsg) {
		DLog.e(TAG, "onDataRecved", literalMsg.command.name());
		byte[] decryptResult=null;
		
		switch (literalMsg.command) {
			case EKE_INITIAL_SETUP_0X11:
				if(isServer == false)
					DLog.e(TAG, "onDataRecved", "it's to server msg");
				break;
			case EKE_SERVER_HELLO_0X12:
				if(isServer == false)
					DLog.e(TAG, "onDataRecved", "it's to server msg");
				break;
			case EKE_CLIENT_HELLO_0X13:
				if(isServer == true)
					DLog.e(TAG, "onDataRecved", "it's to client msg");
				// A nonzero native result aborts the handshake through the error callback, and no
				// ack is sent.
				if(eke_client.parseClientHello(literalMsg.getPayload()) != 0) {
					onClientErrorWhileConnectionMaking(literalMsg.command.name());
					return;
				}
				transporter.sendMessageInByte(new ByteFormatMessage(ByteFormatMessage.Commands.EKE_SERVER_ACK_0X14, 
						eke_client.generateServerAckMsg()).getBytes());
				break;
			case EKE_SERVER_ACK_0X14:
				if(isServer == false)
					DLog.e(TAG, "onDataRecved", "it's to server msg");
				break;
			case EKE_CLIENT_ACK_0X15:
				if(isServer == true) {
					DLog.e(TAG, "onDataRecved", "it's to client msg");
				} else {
					// The exchange completes only when the ack parses with result 0; only then is
					// onReady scheduled.
					if(eke_client.parseClientAck(literalMsg.getPayload()) != 0) {
						onClientErrorWhileConnectionMaking(literalMsg.command.name());
						return;
					}
					DLog.e(TAG, "onDataRecved", "it's ready on Client. call :"+onEKEEventListener);
					SideWorkingQueue.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(onEKEEventListener!=null)
								onEKEEventListener.onReady();
						}
					}, 250);
				}
				break;
			case EKE_SEVER_SEND_0X1B:
				if(isServer == true)
					DLog.e(TAG, "onDataRecved", "it's to client msg");
				
				// CreateMessage turns the decrypted bytes into a typed message; a null result from
				// an unknown command or bad JSON is ignored by pushRecvedQ.
				decryptResult=decrypteInEKEServerWay(literalMsg.getPayload());
				messageManager.pushRecvedQ(MessageManager.CreateMessage(decryptResult));
				break;
			case EKE_CLIENT_SEND_0X1C:
				if(isServer == false)
					DLog.e(TAG, "onDataRecved", "it's to server msg");
				
				decryptResult=decrypteInEKEClientWay(literalMsg.getPayload());
				messageManager.pushRecvedQ(MessageManager.CreateMessage(decryptResult));
				break;
		}
	}

	public void setRealTransporter(Transporter t) {
		DLog.d(TAG, "setRealTransporter", "");
		transporter = t;
	}
	
	/**
	 * Sends the 0x12 hello; any exception, such as from a transporter not yet set, is only
	 * printed, so onConnected returns normally.
	 */
	public void sendSetupAndHello() {
		DLog.d(TAG, "sendSetupAndHello", "");
		try {
			transporter.sendMessageInByte(new ByteFormatMessage(ByteFormatMessage.Commands.EKE_SERVER_HELLO_0X12, 
					eke_client.generateServerHelloMsg()).getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public byte[] encrypteInEKEClientWay(byte[] msginByte) {
		return null;
	}
	public byte[] decrypteInEKEClientWay(byte[] msginByte) {
		return null;
	}

	public byte[] encrypteInEKEServerWay(byte[] msginByte) {
		return eke_client.generateServerMsg(new String(msginByte));
	}
	public byte[] decrypteInEKEServerWay(byte[] msginByte) {
		return eke_client.parseClientMsg(msginByte);
	}
	
	/**
	 * MessageManager calls this with JSON text as bytes. Outside server mode the bytes are
	 * encrypted as a record and framed as 0x1C. In server mode a null encryption result returns
	 * false without sending; otherwise the result is framed as 0x1B.
	 */
	@Override
	public boolean sendMessageInByte(byte[] msg) {
		DLog.d(TAG, "sendMessageInByte", "data = "+msg.length);		
		return (isServer==true) ?  
				  encrypteInEKEClientWay(msg) == null ? false : 
					transporter.sendMessageInByte(new ByteFormatMessage(ByteFormatMessage.Commands.EKE_SEVER_SEND_0X1B, 
						encrypteInEKEClientWay(msg)).getBytes()
					) :
					transporter.sendMessageInByte(new ByteFormatMessage(ByteFormatMessage.Commands.EKE_CLIENT_SEND_0X1C, 
						encrypteInEKEServerWay(msg)).getBytes()
					);
	}
	
}
