/*
 * Keeps a simulated TV peer in a static map keyed by its upper-cased Bluetooth address, so that
 * the radio code can find it with inRange(address), check serves for the socket's UUID, and then
 * call accept. A power-on link is handled at once on the caller's thread, while each setup or
 * registration link gets its own daemon thread; any exception ends that thread without a report.
 * The registration loop treats buffered text as one complete request once its trimmed form ends
 * with '>'. outOfRange empties the shared map for every instance.
 */
package standin;

import android.content.ComponentName;
import android.content.Intent;

import com.samsung.android.easysetup.esmanager.control.RFCommManager;
import com.samsung.android.easysetup.esmanager.message.ByteFormatMessage;
import com.samsung.android.easysetup.esmanager.message.ByteFormatMessage.Commands;
import com.samsung.security.client.jni.Bridge;

import org.json.JSONObject;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for a TV (or speaker) in Bluetooth range. Everything it says of itself is settable.
 * It serves three links, each answer computed from what it received:
 * - setup (RFCommManager.default_uuid): the TV's half of the PIN key exchange over
 *   ByteFormatMessage frames, then a "tvinfo" or "mobileinfo" answer to each decrypted request;
 * - registration (the SPP UUID of RegisterAction): one Response element per request, echoing its
 *   commandToken, or a refusal when refuseWith is set;
 * - power-on: it accepts the link and is woken.
 * What it received is kept in received, in order.
 */
public class TvStandIn {
    public static final UUID REGISTER_UUID = UUID.fromString("e23b00bc-217c-453b-9c08-fc44577136fe");
    public static final UUID POWER_ON_UUID = UUID.fromString("c23d00bc-217c-233b-9c00-fc44577136ee");
    private static final Map<String, TvStandIn> IN_RANGE = new ConcurrentHashMap<>();

    public String btMac = "F4:7B:5E:A1:B2:C3";
    public String bleMac = "F4:7B:5E:A1:B2:C4";
    public String wifiMac = "f4:7b:5e:a1:b2:c5";
    public String p2pMac = "f6:7b:5e:a1:b2:c5";
    public String ethMac = "f4:7b:5e:a1:b2:c6";
    public String ip = "192.0.2.20";
    public String modelName = "Living Room TV";
    public String duid = "uuid:7c1d9e5a-0d2f-4d6b-9a51-3b8e0f2c4d11";
    public String pin = "4817";
    public String displayType = "LED";
    public String displaySize = "55";
    public String services = "TV2MOBILE,MOBILE2TV,BTWAKEUP,WOWLAN,BTREMOTECON";
    public String remoteKey = "RK-5E-A1B2C3";
    /** ERR_REJECTED, ERR_LISTFULL or ERR_DENIED to refuse registration; null accepts. */
    public volatile String refuseWith = null;
    /** Added to each echoed commandToken: not 0 makes the TV answer with a stale token. */
    public volatile int tokenSkew = 0;
    /** A TV that takes the registration link and never answers. */
    public volatile boolean silent = false;
    public volatile boolean woken = false;
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    /** Puts this TV in range of the phone's radio. */
    public TvStandIn inRange() {
        IN_RANGE.put(btMac.toUpperCase(Locale.ENGLISH), this);
        return this;
    }

    /** The setup prompt that the beacon manager opens when it finds this TV, as a device of this type. */
    public Intent prompt(int deviceType) {
        return new Intent().setComponent(new ComponentName(Host.PACKAGE, Host.PACKAGE + ".esmanager.ui.EzConActivity"))
                .putExtra("BT_MAC", btMac).putExtra("PIN", pin).putExtra("MODEL_NAME", modelName).putExtra("DEVICE_TYPE", deviceType)
                .putExtra("NEED_WIFI_INFO", true).putExtra("NEED_SA_INFO", true);
    }

    public static void outOfRange() {
        IN_RANGE.clear();
    }

    static TvStandIn inRange(String address) {
        return address == null ? null : IN_RANGE.get(address.toUpperCase(Locale.ENGLISH));
    }

    boolean serves(UUID uuid) {
        return RFCommManager.default_uuid.equals(uuid) || REGISTER_UUID.equals(uuid) || POWER_ON_UUID.equals(uuid);
    }

    /** Called by the radio when the phone's socket connects. */
    void accept(final UUID uuid, final InputStream fromPhone, final OutputStream toPhone) {
        if (POWER_ON_UUID.equals(uuid)) {
            woken = true;
            received.add("power-on: woken");
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (REGISTER_UUID.equals(uuid)) {
                        serveRegistration(fromPhone, toPhone);
                    } else {
                        serveSetup(new DataInputStream(fromPhone), toPhone);
                    }
                } catch (Exception e) {
                    // the phone closed the link
                }
            }
        }, "TvStandIn-" + uuid);
        thread.setDaemon(true);
        thread.start();
    }

    private void serveSetup(DataInputStream in, OutputStream out) throws Exception {
        Bridge.Client eke = new Bridge.Client();
        eke.initSPCContext(pin, new StringBuilder(pin).reverse().toString());
        while (true) {
            byte[] header = new byte[3];
            in.readFully(header);
            byte[] frame = new byte[3 + (((header[1] & 0xff) << 8) | (header[2] & 0xff))];
            System.arraycopy(header, 0, frame, 0, 3);
            in.readFully(frame, 3, frame.length - 3);
            ByteFormatMessage msg = ByteFormatMessage.createBFMessage(frame);
            byte[] payload = msg.getPayload();
            switch (msg.command) {
                case EKE_SERVER_HELLO_0X12:
                    byte[] hello = eke.generateClientHello(payload, payload.length).getBuffer();
                    if (hello == null) {
                        return;
                    }
                    send(out, Commands.EKE_CLIENT_HELLO_0X13, hello);
                    break;
                case EKE_SERVER_ACK_0X14:
                    if (eke.parseServerAck(payload, payload.length) != 0) {
                        received.add("setup: key exchange refused");
                        return;
                    }
                    received.add("setup: key exchange done");
                    send(out, Commands.EKE_CLIENT_ACK_0X15, eke.generateClientAck().getBuffer());
                    break;
                case EKE_CLIENT_SEND_0X1C:
                    String request = new String(eke.parseRecordMsg(payload, payload.length).getBuffer());
                    received.add("setup: " + request);
                    send(out, Commands.EKE_SEVER_SEND_0X1B, eke.generateRecordMsg(answer(new JSONObject(request)).toString()).getBuffer());
                    break;
                default:
                    break;
            }
        }
    }

    private static void send(OutputStream out, Commands command, byte[] payload) throws IOException {
        out.write(new ByteFormatMessage(command, payload).getBytes());
        out.flush();
    }

    private JSONObject answer(JSONObject req) throws Exception {
        String cmd = req.optString("cmd");
        JSONObject rsp = new JSONObject().put("type", "rsp").put("cmd", cmd).put("cid", req.optString("cid"));
        if ("tvinfo".equals(cmd)) {
            return rsp.put("result", "OK").put("model", modelName).put("DUID", duid)
                    .put("display_type", displayType).put("display_size", displaySize);
        }
        if (!"mobileinfo".equals(cmd)) {
            return rsp.put("result", "FAIL").put("reason", "unknown command");
        }
        int types = req.optInt("data_types", 0);
        boolean ok = types != 0;
        rsp.put("data_types", types);
        if ((types & 1) != 0) {
            JSONObject wifi = req.optJSONObject("wificon");
            boolean wifiOk = wifi != null && wifi.optString("scan_ssid").length() > 0
                    && (wifi.optInt("key_mgmt", -1) == 0 || wifi.optString("passphrase").length() > 0);
            JSONObject wifiRsp = new JSONObject().put("type", "rsp").put("cmd", "wificon").put("result", wifiOk ? "OK" : "FAIL");
            if (wifiOk) {
                wifiRsp.put("M_WIFI", wifiMac).put("M_P2P", p2pMac).put("IP_WIFI", ip);
            }
            rsp.put("wificon", wifiRsp);
            ok &= wifiOk;
        }
        if ((types & 2) != 0) {
            JSONObject sa = req.optJSONObject("saccount");
            boolean saOk = sa != null && sa.optString("user_id").length() > 0
                    && sa.optString("login_id").length() > 0 && sa.optString("access_code").length() > 0;
            rsp.put("saccount", new JSONObject().put("type", "rsp").put("cmd", "saccount").put("result", saOk ? "OK" : "FAIL"));
            ok &= saOk;
        }
        return rsp.put("result", ok ? "OK" : "FAIL");
    }

    private void serveRegistration(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[4096];
        StringBuilder pending = new StringBuilder();
        int n;
        while ((n = in.read(buffer)) != -1) {
            pending.append(new String(buffer, 0, n));
            if (!pending.toString().trim().endsWith(">")) {
                continue;
            }
            String request = pending.toString().trim();
            pending.setLength(0);
            received.add("register: " + request);
            if (silent) {
                continue;
            }
            Element command = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(request.getBytes())).getDocumentElement();
            String name = command.getTagName();
            int token = Integer.parseInt(command.getAttribute("commandToken")) + tokenSkew;
            StringBuilder rsp = new StringBuilder("<Response" + attr("commandToken", String.valueOf(token)));
            if (refuseWith != null && "RegistrationStartUp".equals(name)) {
                rsp.append(attr("errCode", refuseWith));
            } else {
                rsp.append(attr("errCode", "ERR_SUCCESS"));
                if ("ServiceList".equals(name)) {
                    rsp.append(attr("AllowedServiceList", services));
                } else if ("DeviceInfo".equals(name)) {
                    rsp.append(attr("DeviceName", modelName)).append(attr("BTMAC", btMac)).append(attr("BLEMAC", bleMac))
                            .append(attr("WIFIMAC", wifiMac)).append(attr("P2PMAC", p2pMac)).append(attr("ETHMAC", ethMac))
                            .append(attr("REMOTEKEY", remoteKey));
                }
            }
            out.write(rsp.append("/>").toString().getBytes());
            out.flush();
        }
    }

    private static String attr(String name, String value) {
        return " " + name + "=\"" + value + "\"";
    }
}
