/*
 * Starts the sign-in service's activities for a result on the owner activity and routes their
 * results, which the owner passes to onActivityResult, to the one callback by request code. start
 * only checks that the service resolves; each request checks again before starting, and a request
 * that can't start returns false, with only requestAuthCode also telling the callback. Results
 * that arrive after end, or with no callback set, are dropped.
 */
package com.samsung.android.easysetup.helper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.samsung.android.easysetup.App;
import com.samsung.android.easysetup.utils.DLog;

/**
 * Talks to the Samsung account sign-in service through its activities, each started for a result
 * on the owner activity; the owner hands the results back through onActivityResult. Sign-in is
 * request 9, the access token 7 and the auth code 8.
 */
public class SamsungAccountHelper {
    private static final String TAG = "SamsungAccountHelper";

    public static final String ACCOUNT_TYPE = "com.samsung.account";
    public static final String ACTION_SIGN_IN = "com.samsung.account.action.SIGN_IN";
    public static final String ACTION_ACCESS_TOKEN = "com.samsung.account.action.REQUEST_ACCESS_TOKEN";
    public static final String ACTION_AUTH_CODE = "com.samsung.account.action.REQUEST_AUTH_CODE";
    public static final String EXTRA_DUID = "duid";

    public static final int REQUEST_ACCESS_TOKEN = 7;
    public static final int REQUEST_AUTH_CODE = 8;
    public static final int REQUEST_SIGN_IN = 9;

    public interface SamsungAccountCallback {
        void onSamsungAccountReady();
        void onResultForAccessToken(boolean isSuccess, Bundle result);
        void onResultForAuthCode(boolean isSuccess, Bundle result);
        void onSamsungAccountError(String msg);
    }

    private Activity mActivity;
    private SamsungAccountCallback mCallback = null;

    public SamsungAccountHelper(Activity activity) {
        mActivity = activity;
    }

    public void setSamsungAccountCallback(SamsungAccountCallback callback) {
        mCallback = callback;
    }

    /**
     * Ready when the sign-in service is on the phone, an error otherwise.
     */
    public void start() {
        // With no callback there is no one to tell, so setSamsungAccountCallback must come before
        // start.
        if (mCallback == null) {
            return;
        }
        // Only the access-token action is probed here; the sign-in and auth-code actions are
        // checked per request.
        if (mActivity.getPackageManager().resolveActivity(new Intent(ACTION_ACCESS_TOKEN), 0) != null) {
            mCallback.onSamsungAccountReady();
        } else {
            mCallback.onSamsungAccountError("sign-in service not found");
        }
    }

    public void end() {
        mCallback = null;
    }

    public static boolean hasAccount(Context context) {
        // True for one or more accounts of this type, looked up through the given context.
        return AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE).length > 0;
    }

    /**
     * The name of the account on the phone, or null when there is none.
     */
    public static String getSaAccount() {
        // Uses the context from App rather than a caller's; with several accounts the first
        // returned is taken.
        Account[] accounts = AccountManager.get(App.getApp()).getAccountsByType(ACCOUNT_TYPE);
        return accounts.length > 0 ? accounts[0].name : null;
    }

    public boolean requestSALogin() {
        // Returns false without telling the callback when the activity can't be resolved or
        // started; a successful sign-in is reported by no callback, only a cancel as an error.
        return request(new Intent(ACTION_SIGN_IN), REQUEST_SIGN_IN);
    }

    public boolean requestAccessToken() {
        return request(new Intent(ACTION_ACCESS_TOKEN), REQUEST_ACCESS_TOKEN);
    }

    /**
     * The code is bound to the TV's DUID. When the request can't go out the callback is told at
     * once.
     */
    public void requestAuthCode(String duid) {
        // The failure comes with an empty Bundle so the callback never gets null.
        if (!request(new Intent(ACTION_AUTH_CODE).putExtra(EXTRA_DUID, duid), REQUEST_AUTH_CODE) && mCallback != null) {
            mCallback.onResultForAuthCode(false, new Bundle());
        }
    }

    private boolean request(Intent intent, int requestCode) {
        Activity activity = mActivity;
        // Resolving first turns a missing service into a plain false; the catch still covers an
        // activity that goes away between the check and the start.
        if (activity == null || activity.getPackageManager().resolveActivity(intent, 0) == null) {
            DLog.e(TAG, "request", "no sign-in service for " + intent.getAction());
            return false;
        }
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            DLog.e(TAG, "request", "" + e);
            return false;
        }
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SamsungAccountCallback callback = mCallback;
        if (callback == null) {
            return;
        }
        // Any result code but RESULT_OK, a cancel included, is reported as failure.
        boolean ok = resultCode == Activity.RESULT_OK;
        // Missing data or extras become an empty Bundle, so callbacks can read the result without
        // a null check.
        Bundle result = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();
        switch (requestCode) {
            case REQUEST_ACCESS_TOKEN:
                callback.onResultForAccessToken(ok, result);
                break;
            case REQUEST_AUTH_CODE:
                callback.onResultForAuthCode(ok, result);
                break;
            case REQUEST_SIGN_IN:
                // A sign-in that succeeds reports nothing here, and other request codes fall
                // through the switch and are ignored.
                if (!ok) {
                    callback.onSamsungAccountError("sign-in cancelled");
                }
                break;
        }
    }
}
