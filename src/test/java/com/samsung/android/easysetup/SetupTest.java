/*
 * Runs the setup prompt against the TV and reads back the JSON requests the TV received. By
 * default, one mobileinfo request carries both the Wi-Fi settings and the account, with an access
 * code bound to the TV's duid, and the phone then broadcasts a register request for the TV. With
 * IS_OLD_DEVICE false, Wi-Fi and the account go in two separate requests. The account option's
 * tick depends on whether an account exists, and cancel, back and the TV's stop broadcast each
 * close the prompt before anything is sent.
 */
package com.samsung.android.easysetup;

import android.accounts.AccountManager;
import android.content.Intent;
import android.view.KeyEvent;

import com.samsung.android.easysetup.esmanager.ui.EzConActivity;
import com.samsung.android.easysetup.helper.SamsungAccountHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Host;
import standin.Phone;
import standin.SignInService;
import standin.TvStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** TV setup, and the prompt's flows. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    private final TvStandIn tv = new TvStandIn();
    private Host host;

    @Before
    public void setUp() {
        host = Host.phone(tv);
        // with the connection app on the phone a TV set up here is registered too
        Phone.installApp("com.samsung.android.sconnect", 0);
    }

    /**
     * Collects, in order, the setup lines holding JSON with the given cmd; it walks a snapshot of
     * received, so lines added meanwhile are not seen.
     */
    static List<JSONObject> tvRequests(TvStandIn tv, String cmd) throws Exception {
        List<JSONObject> requests = new ArrayList<>();
        for (String line : tv.received.toArray(new String[0])) {
            if (line.startsWith("setup: {")) {
                JSONObject request = new JSONObject(line.substring("setup: ".length()));
                if (cmd.equals(request.getString("cmd"))) {
                    requests.add(request);
                }
            }
        }
        return requests;
    }

    @Test
    public void setupSharesWifiAndAccountWithTheTv() throws Exception {
        host.start(tv.prompt(1));
        assertEquals(Arrays.asList("screen: Easy setup", "  text: Share this phone's settings with Living Room TV.",
                "  option: [x] Wi-Fi network - HomeNetwork", "  option: [x] Samsung account - tv.owner@example.com",
                "  button: Setup", "  button: Cancel"), host.screens());

        assertTrue(host.press("Setup"));

        assertTrue(host.toasts().toString(), host.toasts().contains("Settings sent to the TV."));
        List<JSONObject> infos = tvRequests(tv, "mobileinfo");
        assertEquals(1, infos.size());
        // data_types is a bit mask, 1 for Wi-Fi and 2 for the account, so 3 means both.
        assertEquals(3, infos.get(0).getInt("data_types"));
        JSONObject wifi = infos.get(0).getJSONObject("wificon");
        assertEquals("HomeNetwork", wifi.getString("scan_ssid"));
        assertEquals("0a:1b:2c:3d:4e:5f", wifi.getString("bssid"));
        // 6 is the code that MessagesTest expects for WPA_PSK with RSN and CCMP.
        assertEquals(6, wifi.getInt("key_mgmt"));
        assertEquals("correct horse battery", wifi.getString("passphrase"));
        JSONObject account = infos.get(0).getJSONObject("saccount");
        assertEquals("tv.owner@example.com", account.getString("login_id"));
        assertTrue(account.getString("user_id").length() > 0);
        // Asking SignInService for an auth code bound to the TV's duid must give the same code the
        // phone sent.
        Intent boundToTv = SignInService.answer(host.app, new Intent(SamsungAccountHelper.ACTION_AUTH_CODE)
                .putExtra(SamsungAccountHelper.EXTRA_DUID, tv.duid));
        assertEquals(boundToTv.getStringExtra("authcode"), account.getString("access_code"));

        boolean registerAsked = false;
        for (Intent broadcast : host.broadcasts()) {
            // The register request must name the TV's bt address and carry isOOB set to true.
            registerAsked |= "com.samsung.android.easysetup.registertv".equals(broadcast.getAction())
                    && tv.btMac.equals(broadcast.getStringExtra("btMac")) && broadcast.getBooleanExtra("isOOB", false);
        }
        assertTrue(registerAsked);
    }

    @Test
    public void newDeviceGetsWifiWithFrequencyThenTheAccountApart() throws Exception {
        // A new device gets two requests: first Wi-Fi with the AP frequency and the login in
        // sa_info, then the account alone.
        host.start(tv.prompt(1).putExtra("IS_OLD_DEVICE", false));
        host.press("Setup");

        List<JSONObject> infos = tvRequests(tv, "mobileinfo");
        assertEquals(tv.received.toString(), 2, infos.size());
        assertEquals(1, infos.get(0).getInt("data_types"));
        assertEquals(5180, infos.get(0).getJSONObject("wificon").getInt("ap_freq"));
        assertEquals("tv.owner@example.com", infos.get(0).getJSONObject("wificon").getString("sa_info"));
        assertFalse(infos.get(0).has("saccount"));
        assertEquals(2, infos.get(1).getInt("data_types"));
        assertFalse(infos.get(1).has("wificon"));
        assertTrue(infos.get(1).getJSONObject("saccount").getString("access_code").length() > 0);
        assertTrue(host.toasts().contains("Settings sent to the TV."));
    }

    @Test
    public void refusedAccountLeavesOnlyWifiInTheRequest() throws Exception {
        host.start(tv.prompt(1));
        AccountManager accounts = AccountManager.get(host.app);
        // The account is gone by the time Setup is pressed, yet the phone still sends Wi-Fi and
        // reports success.
        accounts.removeAccountExplicitly(accounts.getAccountsByType(SamsungAccountHelper.ACCOUNT_TYPE)[0]);
        host.press("Setup");

        List<JSONObject> infos = tvRequests(tv, "mobileinfo");
        assertEquals(1, infos.get(0).getInt("data_types"));
        assertFalse(infos.get(0).has("saccount"));
        assertTrue(host.toasts().contains("Settings sent to the TV."));
    }

    @Test
    public void noAccountOpensSignInAndTicksTheBox() {
        AccountManager accounts = AccountManager.get(host.app);
        // Without an account, the option starts unticked.
        accounts.removeAccountExplicitly(accounts.getAccountsByType(SamsungAccountHelper.ACCOUNT_TYPE)[0]);
        host.start(tv.prompt(1));
        assertTrue(host.screens().contains("  option: [ ] Samsung account"));

        // Clicking the row starts sign-in, and host.idle lets it finish, after which the option is
        // ticked with the signed-in login.
        host.dialogs().get(0).findViewById(R.id.chk_sa_layout).performClick();
        host.idle();

        assertTrue(host.screens().contains("  option: [x] Samsung account - tv.owner@example.com"));
    }

    @Test
    public void cancelBackAndTvStopCloseThePrompt() {
        EzConActivity cancelled = (EzConActivity) host.start(tv.prompt(1));
        host.press("Cancel");
        assertTrue(cancelled.isFinishing());

        EzConActivity backed = (EzConActivity) host.start(tv.prompt(1));
        // Back goes to the newest dialog, the one this start opened.
        host.dialogs().get(host.dialogs().size() - 1).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(backed.isFinishing());

        EzConActivity stopped = (EzConActivity) host.start(tv.prompt(1));
        host.send(new Intent("com.samsung.android.beaconmanager.tvmanager.TV_STOP_OOB").putExtra("BT_MAC", tv.btMac));
        assertTrue(stopped.isFinishing());
        // None of the three ways sent anything to the TV.
        assertTrue(tv.received.isEmpty());
    }
}
