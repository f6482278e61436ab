package com.samsung.security.client.jni;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the key-exchange library, the part both halves share: a PIN-authenticated key
 * exchange (EKE). Each hello is a nonce and an X25519 public key masked with a key derived from
 * the PIN and its reverse; only a peer holding the same PIN unmasks the right key and so reaches
 * the same session key, which the confirmation tags prove. Records are AES-CBC encrypted and
 * HMAC-SHA256 authenticated with that session key.
 */
abstract class KeyExchange {
    static final int NONCE = 16, KEY = 32, TAG = 32;
    private static final SecureRandom RANDOM = new SecureRandom();
    /** The JDK's own X25519, whatever other providers the host installs. */
    private static final String PROVIDER = "SunEC";

    private byte[] mPassword;
    private KeyPair mKeyPair;
    private byte[] mTranscript = new byte[0];
    private byte[] mEncKey;
    private byte[] mMacKey;

    /**
     * The PIN-derived key; 0 on success, as the library returns.
     */
    public int initSPCContext(String userId, String password) {
        mPassword = sha256(("sakep:" + userId + ":" + password).getBytes());
        return 0;
    }

    public void destroySPCContext() {
        mPassword = null;
        clearSPCSessionContext();
    }

    public void clearSPCSessionContext() {
        mKeyPair = null;
        mTranscript = new byte[0];
        mEncKey = null;
        mMacKey = null;
    }

    /** A fresh hello: nonce, then the masked public key. */
    byte[] hello() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("X25519", PROVIDER);
            mKeyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        byte[] nonce = new byte[NONCE];
        RANDOM.nextBytes(nonce);
        byte[] encoded = mKeyPair.getPublic().getEncoded();
        byte[] raw = Arrays.copyOfRange(encoded, encoded.length - KEY, encoded.length);
        byte[] hello = concat(nonce, xor(raw, mask(nonce)));
        mTranscript = concat(mTranscript, hello);
        return hello;
    }

    /**
     * Unmasks the peer's key from its hello and derives the session keys; false on a bad hello.
     * The phone's hello stands first in the exchange on both sides.
     */
    boolean peerHello(byte[] hello, int len, boolean peerFirst) {
        if (mPassword == null || mKeyPair == null || hello == null || len < NONCE + KEY || len > hello.length) {
            return false;
        }
        byte[] nonce = Arrays.copyOfRange(hello, 0, NONCE);
        byte[] raw = xor(Arrays.copyOfRange(hello, NONCE, NONCE + KEY), mask(nonce));
        try {
            byte[] encoded = mKeyPair.getPublic().getEncoded();
            byte[] peer = concat(Arrays.copyOf(encoded, encoded.length - KEY), raw);
            PublicKey peerKey = KeyFactory.getInstance("X25519", PROVIDER).generatePublic(new X509EncodedKeySpec(peer));
            KeyAgreement agreement = KeyAgreement.getInstance("X25519", PROVIDER);
            agreement.init(mKeyPair.getPrivate());
            agreement.doPhase(peerKey, true);
            byte[] peerHello = Arrays.copyOf(hello, NONCE + KEY);
            mTranscript = peerFirst ? concat(peerHello, mTranscript) : concat(mTranscript, peerHello);
            byte[] session = sha256(concat(agreement.generateSecret(), mTranscript));
            mEncKey = Arrays.copyOf(hmac(session, "enc".getBytes()), 16);
            mMacKey = hmac(session, "mac".getBytes());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /** The confirmation tag for one step, over the whole exchange. */
    byte[] tag(String label) {
        return hmac(mMacKey, concat(label.getBytes(), mTranscript));
    }

    boolean checkTag(String label, byte[] data, int offset, int len) {
        return mMacKey != null && len - offset == TAG && len <= data.length
                && MessageDigest.isEqual(tag(label), Arrays.copyOfRange(data, offset, len));
    }

    /** IV, ciphertext, then a tag over the sender's role, the IV and the ciphertext. */
    Buffer seal(String role, byte[] plain) {
        try {
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(mEncKey, "AES"), new IvParameterSpec(iv));
            byte[] body = concat(iv, cipher.doFinal(plain));
            return new Buffer(concat(body, hmac(mMacKey, concat(role.getBytes(), body))));
        } catch (GeneralSecurityException | RuntimeException e) {
            return new Buffer(null);
        }
    }

    /** The plain text, or an empty buffer when the record is not the peer's or was altered. */
    Buffer open(String role, byte[] record, int len) {
        if (mMacKey == null || record == null || len > record.length || len < 16 + 16 + TAG) {
            return new Buffer(new byte[0]);
        }
        byte[] body = Arrays.copyOf(record, len - TAG);
        if (!MessageDigest.isEqual(hmac(mMacKey, concat(role.getBytes(), body)), Arrays.copyOfRange(record, len - TAG, len))) {
            return new Buffer(new byte[0]);
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(mEncKey, "AES"), new IvParameterSpec(body, 0, 16));
            return new Buffer(cipher.doFinal(body, 16, body.length - 16));
        } catch (GeneralSecurityException e) {
            return new Buffer(new byte[0]);
        }
    }

    private byte[] mask(byte[] nonce) {
        return sha256(concat(mPassword, nonce));
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = (byte) (a[i] ^ b[i]);
        }
        return out;
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
