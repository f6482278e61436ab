/*
 * Checks the setup link's building blocks one at a time, with no real device. It covers byte
 * frames and their parsing, the JSON message factory, and how MessageManager routes a received
 * response back to the request that caused it. It also runs the PIN-based key exchange against
 * TvEnd over an in-memory pipe, and checks the key-management code a WifiConfigRequest derives,
 * MAC validation and the Tv parcel round trip. Asynchronous results are collected through
 * CountDownLatch objects. waitFor runs Robolectric's main looper while it waits, so that work
 * queued on that looper can complete.
 */
package com.samsung.android.easysetup;

import android.net.wifi.WifiConfiguration;
import android.os.Parcel;

import com.samsung.android.easysetup.esmanager.message.BaseMessage;
import com.samsung.android.easysetup.esmanager.message.ByteFormatMessage;
import com.samsung.android.easysetup.esmanager.message.ByteFormatMessage.Commands;
import com.samsung.android.easysetup.esmanager.message.EKEChannel;
import com.samsung.android.easysetup.esmanager.message.MessageManager;
import com.samsung.android.easysetup.esmanager.message.MobileInfoResponse;
import com.samsung.android.easysetup.esmanager.message.SamsungAccountRequest;
import com.samsung.android.easysetup.esmanager.message.TVInfoRequest;
import com.samsung.android.easysetup.esmanager.message.TVInfoResponse;
import com.samsung.android.easysetup.esmanager.message.WifiConfigRequest;
import com.samsung.android.easysetup.utils.NetUtil;
import com.samsung.android.library.beaconmanager.Tv;
import com.samsung.security.client.jni.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The setup link's rules: frames, messages, matching, key exchange, key codes, MAC checks, the TV parcel. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Test
    public void framesRoundTripAndMalformedOnesThrow() {
        // A frame is the command byte, then a two-byte length, then the payload: here 0x1c, then 0
        // and 3 for three bytes, then 1, 2, 3.
        byte[] frame = new ByteFormatMessage(Commands.EKE_CLIENT_SEND_0X1C, new byte[] {1, 2, 3}).getBytes();
        assertArrayEquals(new byte[] {0x1c, 0, 3, 1, 2, 3}, frame);
        ByteFormatMessage back = ByteFormatMessage.createBFMessage(frame);
        assertEquals(Commands.EKE_CLIENT_SEND_0X1C, back.command);
        assertArrayEquals(new byte[] {1, 2, 3}, back.getPayload());
        // Each frame must be refused. The first stops inside the header, the second declares four
        // payload bytes but carries three, and the third has a command byte that createBFMessage
        // rejects even with an empty payload.
        for (byte[] bad : new byte[][] {{0x1c, 0}, {0x1c, 0, 4, 1, 2, 3}, {0x20, 0, 0}}) {
            try {
                ByteFormatMessage.createBFMessage(bad);
                // Reached only if parsing succeeded; the hex dump names the frame that was
                // accepted.
                fail("accepted " + ByteFormatMessage.getLogHexString(bad, 0, bad.length));
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void factoryBuildsByCommandAndType() {
        // The factory picks the class from the cmd field together with type: a saccount request
        // and a tvinfo response each map to their own class.
        assertTrue(MessageManager.CreateMessage("{\"type\":\"req\",\"cmd\":\"saccount\"}".getBytes()) instanceof SamsungAccountRequest);
        assertTrue(MessageManager.CreateMessage("{\"type\":\"rsp\",\"cmd\":\"tvinfo\"}".getBytes()) instanceof TVInfoResponse);
        // For mobileinfo the type is not checked, since even the unknown type x yields a
        // MobileInfoResponse.
        assertTrue(MessageManager.CreateMessage("{\"type\":\"x\",\"cmd\":\"mobileinfo\"}".getBytes()) instanceof MobileInfoResponse);
        // An unmapped command, a missing type and text that is not JSON all give null rather than
        // an exception.
        assertNull(MessageManager.CreateMessage("{\"type\":\"req\",\"cmd\":\"smsg\"}".getBytes()));
        assertNull(MessageManager.CreateMessage("{\"cmd\":\"tvinfo\"}".getBytes()));
        assertNull(MessageManager.CreateMessage("not json".getBytes()));
    }

    /**
     * Runs at most 100 rounds, each of 50 ms of main-looper time plus a 20 ms wait, and stops
     * early once the latch reaches zero. On timeout it returns silently, so callers assert the
     * outcome themselves.
     */
    private static void waitFor(CountDownLatch latch) throws InterruptedException {
        for (int i = 0; i < 100 && latch.getCount() > 0; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            latch.await(20, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void answersReachTheirRequestByCidAndCommand() throws Exception {
        MessageManager manager = new MessageManager();
        final List<BaseMessage> answers = new ArrayList<>();
        final CountDownLatch answered = new CountDownLatch(1);
        BaseMessage.MessageCallback callback = new BaseMessage.MessageCallback() {
            @Override
            public void OnMessage(BaseMessage msg) {
                answers.add(msg);
                answered.countDown();
            }
        };
        // The manager gives each sent request a cid starting at 0, which a response must echo; the
        // second request below gets 1.
        TVInfoRequest first = new TVInfoRequest();
        first.setMessageCallback(callback);
        manager.sendMessage(first);
        assertEquals("0", first.getCid());
        // This response has the same cid but a different command, so it must not reach the tvinfo
        // request.
        manager.pushRecvedQ(MessageManager.CreateMessage("{\"type\":\"rsp\",\"cmd\":\"mobileinfo\",\"cid\":\"0\"}".getBytes()));
        manager.pushRecvedQ(MessageManager.CreateMessage("{\"type\":\"rsp\",\"cmd\":\"tvinfo\",\"cid\":\"0\"}".getBytes()));
        TVInfoRequest second = new TVInfoRequest();
        second.setMessageCallback(callback);
        manager.sendMessage(second);
        // Matches second by both cid 1 and command tvinfo, and carries a model so the delivered
        // object can be told apart.
        manager.pushRecvedQ(MessageManager.CreateMessage("{\"type\":\"rsp\",\"cmd\":\"tvinfo\",\"cid\":\"1\",\"model\":\"M\"}".getBytes()));
        waitFor(answered);
        // Extra time after the first answer, so that any wrongly routed extra callback would also
        // land before the count is checked.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();

        // Exactly one callback fired, and it belongs to second with the model from the cid 1
        // response; neither cid 0 response produced a callback.
        assertEquals(1, answers.size());
        assertEquals("M", ((TVInfoResponse) answers.get(0)).getModel());
        assertSame(second, ((TVInfoResponse) answers.get(0)).getRequest());
    }

    /** The TV's half of the key exchange at the far end of a byte pipe. */
    private static class TvEnd implements MessageManager.Transporter {
        /**
         * The TV side's key-exchange state, set up from the PIN; a PIN that differs from the
         * phone's makes the exchange fail.
         */
        final Bridge.Client tv = new Bridge.Client();
        /**
         * Plaintext of each record the phone sent, decrypted and kept in arrival order.
         */
        final List<String> got = new ArrayList<>();
        /**
         * Must be set before any frame flows, because replies are pushed straight into it.
         */
        EKEChannel phone;

        TvEnd(String pin) {
            tv.initSPCContext(pin, new StringBuilder(pin).reverse().toString());
        }

        /**
         * Plays the TV for each frame the phone writes. It answers the server hello with a client
         * hello, answers an accepted server ack with a client ack, and decrypts sent records into
         * got. Anything else, including a rejected ack, is ignored, and it always reports success
         * to the caller.
         */
        @Override
        public boolean sendMessageInByte(byte[] bytes) {
            ByteFormatMessage msg = ByteFormatMessage.createBFMessage(bytes);
            byte[] p = msg.getPayload();
            if (msg.command == Commands.EKE_SERVER_HELLO_0X12) {
                send(Commands.EKE_CLIENT_HELLO_0X13, tv.generateClientHello(p, p.length).getBuffer());
            } else if (msg.command == Commands.EKE_SERVER_ACK_0X14 && tv.parseServerAck(p, p.length) == 0) {
                send(Commands.EKE_CLIENT_ACK_0X15, tv.generateClientAck().getBuffer());
            } else if (msg.command == Commands.EKE_CLIENT_SEND_0X1C) {
                got.add(new String(tv.parseRecordMsg(p, p.length).getBuffer()));
            }
            return true;
        }

        /**
         * Encodes the frame and parses it back before delivery, so every TV reply also passes
         * through the byte format; the phone receives it synchronously.
         */
        void send(Commands command, byte[] payload) {
            phone.onDataRecved(ByteFormatMessage.createBFMessage(new ByteFormatMessage(command, payload).getBytes()));
        }
    }

    /**
     * Wires the pipe in both directions: manager to EKEChannel to TvEnd, and TvEnd back to
     * EKEChannel. It then starts the handshake and returns the error text passed to onError, or
     * null when onReady fired.
     */
    private static String exchange(String phonePin, TvEnd tv, MessageManager manager) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // An array so the anonymous listener can write to it.
        final String[] error = {null};
        EKEChannel phone = new EKEChannel(phonePin, manager, new EKEChannel.OnEKEEventListener() {
            @Override
            public void onReady() {
                done.countDown();
            }

            @Override
            public void onError(String msg) {
                error[0] = msg;
                done.countDown();
            }
        });
        // Set before the handshake starts, since TvEnd replies from inside sendMessageInByte.
        tv.phone = phone;
        phone.setRealTransporter(tv);
        manager.setTransporter(phone);
        phone.sendSetupAndHello();
        waitFor(done);
        // Fails the test if neither onReady nor onError arrived within waitFor's limit.
        assertEquals(0, done.getCount());
        return error[0];
    }

    @Test
    public void keyExchangeWithTheSamePinCarriesJsonBothWays() throws Exception {
        MessageManager manager = new MessageManager();
        TvEnd tv = new TvEnd("4817");
        // A null error means onReady fired, so the channel is ready to carry records.
        assertNull(exchange("4817", tv, manager));

        TVInfoRequest request = new TVInfoRequest();
        request.setMobileName("Phone");
        final CountDownLatch answered = new CountDownLatch(1);
        final TVInfoResponse[] answer = {null};
        request.setMessageCallback(new BaseMessage.MessageCallback() {
            @Override
            public void OnMessage(BaseMessage msg) {
                answer[0] = (TVInfoResponse) msg;
                answered.countDown();
            }
        });
        // The request is encrypted on the way out and TvEnd decrypts it synchronously, so got
        // already holds its JSON here.
        manager.sendMessage(request);
        assertEquals("Phone", new JSONObject(tv.got.get(0)).getString("mobile_name"));

        // The response echoes the cid the manager assigned, so once the TV encrypts it, it is
        // routed back to this request's callback.
        String rsp = "{\"type\":\"rsp\",\"cmd\":\"tvinfo\",\"cid\":\"" + request.getCid() + "\",\"result\":\"OK\",\"model\":\"QN65\"}";
        tv.send(Commands.EKE_SEVER_SEND_0X1B, tv.tv.generateRecordMsg(rsp).getBuffer());
        waitFor(answered);
        assertEquals("QN65", answer[0].getModel());
    }

    @Test
    public void keyExchangeRefusesAnotherPin() throws Exception {
        // With mismatched PINs the phone reports failure while handling the TV's client hello, and
        // the error text is that command's name.
        assertEquals("EKE_CLIENT_HELLO_0X13", exchange("4817", new TvEnd("4871"), new MessageManager()));
    }

    @Test
    public void keyManagementCodes() {
        // Each row is key management, protocol, pairwise cipher and the expected code, and -1
        // leaves protocol and cipher unset. For example, WPA_PSK with RSN and CCMP sets three bits
        // and must yield 6.
        int[][] cases = { // key management, protocol, pairwise ciphers..., expected code
                {WifiConfiguration.KeyMgmt.NONE, -1, -1, 0},
                {WifiConfiguration.KeyMgmt.WPA_PSK, WifiConfiguration.Protocol.WPA, WifiConfiguration.PairwiseCipher.TKIP, 2},
                {WifiConfiguration.KeyMgmt.WPA_PSK, WifiConfiguration.Protocol.WPA, WifiConfiguration.PairwiseCipher.CCMP, 3},
                {WifiConfiguration.KeyMgmt.WPA_PSK, WifiConfiguration.Protocol.RSN, WifiConfiguration.PairwiseCipher.TKIP, 5},
                {WifiConfiguration.KeyMgmt.WPA_PSK, WifiConfiguration.Protocol.RSN, WifiConfiguration.PairwiseCipher.CCMP, 6},
                {WifiConfiguration.KeyMgmt.WPA_EAP, -1, -1, 5},
        };
        for (int[] c : cases) {
            WifiConfiguration config = new WifiConfiguration();
            config.allowedKeyManagement.set(c[0]);
            // Rows with -1 test the key-management bit alone.
            if (c[1] >= 0) {
                config.allowedProtocols.set(c[1]);
                config.allowedPairwiseCiphers.set(c[2]);
            }
            WifiConfigRequest request = new WifiConfigRequest();
            request.setKeyMgmt(config);
            assertEquals(c[3], request.getKeyMgmt());
        }
        // With both protocols and both ciphers set the code is 7, which differs from every single
        // combination in the table.
        WifiConfiguration both = new WifiConfiguration();
        both.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        both.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        both.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        both.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        both.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        WifiConfigRequest request = new WifiConfigRequest();
        request.setKeyMgmt(both);
        assertEquals(7, request.getKeyMgmt());
    }

    @Test
    public void macCheckAndP2pAddress() {
        // Only six lowercase hex pairs joined by colons are accepted; uppercase, an all-zero
        // address, dashes and five pairs are all refused.
        assertTrue(NetUtil.checkWiFiMac("f4:7b:5e:a1:b2:c5"));
        assertFalse(NetUtil.checkWiFiMac("F4:7B:5E:A1:B2:C5"));
        assertFalse(NetUtil.checkWiFiMac("00:00:00:00:00:00"));
        assertFalse(NetUtil.checkWiFiMac("f4-7b-5e-a1-b2-c5"));
        assertFalse(NetUtil.checkWiFiMac("f4:7b:5e:a1:b2"));
        // The P2P form lowercases the address and changes the first octet from a0 to a2, leaving
        // the other octets as they were.
        assertEquals("a2:11:22:33:44:5f", NetUtil.getDeviceP2pMacFromWifiMac("A0:11:22:33:44:5F"));
    }

    @Test
    public void tvCrossesAParcelWithItsServices() {
        Tv tv = new Tv("Living Room TV", "F4:7B:5E:A1:B2:C3", "F4:7B:5E:A1:B2:C4", null, "f4:7b:5e:a1:b2:c5", null, "Home", null, 0, 1);
        // Services are kept as flags, so 1 and 128 can both be set and must survive the parcel
        // independently while 2 stays unset.
        tv.setSupportedService(1);
        tv.setSupportedService(128);
        Parcel parcel = Parcel.obtain();
        tv.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the first written field.
        parcel.setDataPosition(0);
        Tv back = Tv.CREATOR.createFromParcel(parcel);
        assertTrue(back.isSupportedService(1) && back.isSupportedService(128) && !back.isSupportedService(2));
        assertEquals("F4:7B:5E:A1:B2:C4", back.getBleMac());
        assertEquals("Home", back.getApSsid());
        // Comparing toString checks the fields that are not asserted one by one.
        assertEquals(tv.toString(), back.toString());
    }
}
