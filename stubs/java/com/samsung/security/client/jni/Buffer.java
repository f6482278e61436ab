package com.samsung.security.client.jni;

/**
 * Stand-in for the key-exchange library's output buffer: the bytes one call produced.
 */
public class Buffer {
    private final byte[] mBuffer;

    public Buffer(byte[] buffer) {
        mBuffer = buffer;
    }

    public byte[] getBuffer() {
        return mBuffer;
    }
}
