package com.samsung.security.sakep.client;

import com.samsung.security.client.jni.Bridge;
import com.samsung.security.client.jni.Buffer;

/**
 * SAKEP client, delegating to the native bridge.
 */

public class SakepClient
{
    private Bridge cBridge = null;

    public SakepClient()
    {
        // Each client makes its own Bridge here, and every method below calls it without a null
        // check.
        cBridge = new Bridge();
    }

    /**
     * initSPCContext
     *
     *            Initializes the SPC context
     *
     */
    public int initSPCContext(String userId, String password)
    {
        // Both strings are passed on as given, nulls included, and the bridge's int result is
        // returned as is.
        return cBridge.initSPCContext(userId, password);
    }

    /**
     * destroySPCContext
     *
     *            Clears/deletes all resources referenced by the SPC context
     */
    public void destroySPCContext()
    {
        cBridge.destroySPCContext();
    }

    public void clearSPCSessionContext()
    {
        cBridge.clearSPCSessionContext();
    }

    /**
     * Server -- Unpacks and Parses the client Data
     * @param pClientAckMsg
     *            The client ack message
     * @param nClientAckMsgLen
     *            The message length
     */
    public int parseClientAck(byte[] pClientAckMsg, int nClientAckMsgLen)
    {
        // The array and length go to the bridge unchanged; nothing here checks that the length
        // fits the array.
        return cBridge.parseClientAck(pClientAckMsg, nClientAckMsgLen);
    }

    public int parseClientHello(byte[] pMessage, int nInLen)
    {
        return cBridge.parseClientHello(pMessage, nInLen);
    }

    public Buffer generateServerHello()
    {
        return cBridge.generateServerHello();
    }

    public Buffer generateServerAck()
    {
        return cBridge.generateServerAck();
    }

    public Buffer generateRecordMsg(String plainString)
    {
        return cBridge.generateRecordMsg(plainString);
    }

    public Buffer parseRecordMsg(byte[] encryptedMsg, int msgLen)
    {
        return cBridge.parseRecordMsg(encryptedMsg, msgLen);
    }


}
