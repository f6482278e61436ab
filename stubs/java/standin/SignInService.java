package standin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.samsung.android.easysetup.helper.SamsungAccountHelper;
import com.samsung.android.easysetup.utils.Util;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;

import java.security.MessageDigest;

/**
 * Plain stand-in for the sign-in service that SamsungAccountHelper starts for a result. It
 * answers from the account on the phone (Android's AccountManager): sign-in adds the account, the
 * access-token request returns its user id and login id, the auth-code request a code bound to
 * the DUID it was given; with no account it refuses (null).
 */
public class SignInService {
    public static final ComponentName COMPONENT = new ComponentName("com.samsung.account.standin", "standin.SignInService");
    /** The login id that sign-in adds. */
    public static String signInAs = "tv.owner@example.com";

    /** Makes the sign-in service's screens resolvable on the phone. */
    public static void install(Context context) {
        ShadowPackageManager pm = Shadow.extract(context.getPackageManager());
        pm.addActivityIfNotPresent(COMPONENT);
        IntentFilter filter = new IntentFilter(SamsungAccountHelper.ACTION_SIGN_IN);
        filter.addAction(SamsungAccountHelper.ACTION_ACCESS_TOKEN);
        filter.addAction(SamsungAccountHelper.ACTION_AUTH_CODE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(COMPONENT, filter);
    }

    public static boolean handles(Intent intent) {
        String action = intent.getAction();
        return SamsungAccountHelper.ACTION_SIGN_IN.equals(action) || SamsungAccountHelper.ACTION_ACCESS_TOKEN.equals(action)
                || SamsungAccountHelper.ACTION_AUTH_CODE.equals(action);
    }

    public static void signIn(Context context, String loginId) {
        AccountManager am = AccountManager.get(context);
        Account account = new Account(loginId, SamsungAccountHelper.ACCOUNT_TYPE);
        am.addAccountExplicitly(account, null, null);
        am.setUserData(account, "user_id", "u" + Util.byteToString(digest("user:" + loginId)).substring(0, 10));
    }

    /** The result of one request, or null when it is refused. */
    public static Intent answer(Context context, Intent request) {
        if (SamsungAccountHelper.ACTION_SIGN_IN.equals(request.getAction())) {
            signIn(context, signInAs);
        }
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(SamsungAccountHelper.ACCOUNT_TYPE);
        if (accounts.length == 0) {
            return null;
        }
        String userId = am.getUserData(accounts[0], "user_id");
        Bundle result = new Bundle();
        if (SamsungAccountHelper.ACTION_ACCESS_TOKEN.equals(request.getAction())) {
            result.putString("user_id", userId);
            result.putString("login_id", accounts[0].name);
        } else if (SamsungAccountHelper.ACTION_AUTH_CODE.equals(request.getAction())) {
            String duid = request.getStringExtra(SamsungAccountHelper.EXTRA_DUID);
            if (duid == null || duid.isEmpty()) {
                return null;
            }
            result.putString("authcode", Util.byteToString(digest(userId + "|" + duid)).substring(0, 16));
        }
        return new Intent().putExtras(result);
    }

    private static byte[] digest(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
