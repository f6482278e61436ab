package com.samsung.security.client.jni;

import java.util.Arrays;

/**
 * Stand-in for the key-exchange library's bridge, the phone's ("server") half, in Java (see
 * KeyExchange). The phone sends its hello, checks the TV's hello and its tag, sends its own tag
 * and checks the TV's last one. Each parse returns 0 on success and 1 otherwise.
 */
public class Bridge extends KeyExchange {
    static final String SERVER = "server", CLIENT = "client";

    public Buffer generateServerHello() {
        clearSPCSessionContext();
        return new Buffer(hello());
    }

    /** The TV's hello carries its tag after the masked key. */
    public int parseClientHello(byte[] message, int len) {
        return peerHello(message, len, false) && checkTag("client-hello", message, NONCE + KEY, len) ? 0 : 1;
    }

    public Buffer generateServerAck() {
        return new Buffer(tag("server-ack"));
    }

    public int parseClientAck(byte[] message, int len) {
        return message != null && checkTag("client-ack", message, 0, len) ? 0 : 1;
    }

    public Buffer generateRecordMsg(String plain) {
        return seal(SERVER, plain.getBytes());
    }

    public Buffer parseRecordMsg(byte[] record, int len) {
        return open(CLIENT, record, len);
    }

    /**
     * The TV's ("client") half, which the TV stand-in runs: it answers the phone's hello with its
     * own and a tag, checks the phone's tag, and confirms with its own.
     */
    public static class Client extends KeyExchange {
        public Buffer generateClientHello(byte[] serverHello, int len) {
            clearSPCSessionContext();
            byte[] hello = hello();
            if (!peerHello(serverHello, len, true)) {
                return new Buffer(null);
            }
            return new Buffer(concat(hello, tag("client-hello")));
        }

        public int parseServerAck(byte[] message, int len) {
            return message != null && checkTag("server-ack", message, 0, len) ? 0 : 1;
        }

        public Buffer generateClientAck() {
            return new Buffer(tag("client-ack"));
        }

        public Buffer generateRecordMsg(String plain) {
            return seal(CLIENT, plain.getBytes());
        }

        public Buffer parseRecordMsg(byte[] record, int len) {
            return open(SERVER, record, len);
        }
    }
}
