/*
 * Registers a receiver for the close-dialogs broadcast between startWatch and stopWatch and turns
 * its reason extra into the listener's press or long-press call; any other reason is only logged.
 */
package com.samsung.android.easysetup.utils.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.samsung.android.easysetup.utils.DLog;

/**
 * Watches the Home key through the system's close-dialogs broadcast, whose "reason" extra tells a
 * press ("homekey") from a long press ("recentapps").
 */
public class HomeWatcher {
    private static final String TAG = "HomeWatcher";
    private static final String EXTRA_REASON = "reason";

    private final Context mContext;
    private final IntentFilter mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    private OnHomePressedListener mListener;
    /**
     * Tracks registration so repeated start or stop calls do nothing; unregistering a receiver
     * that isn't registered would throw IllegalArgumentException.
     */
    private boolean mWatching = false;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra(EXTRA_REASON);
            DLog.d(TAG, "onReceive", "reason:" + reason);
            // The listener can be set or cleared at any time, and a broadcast that comes with none
            // is only logged.
            if (mListener == null) {
                return;
            }
            if ("homekey".equals(reason)) {
                mListener.onHomePressed();
            } else if ("recentapps".equals(reason)) {
                mListener.onHomeLongPressed();
            }
        }
    };

    public HomeWatcher(Context context) {
        mContext = context;
    }

    public void setOnHomePressedListener(OnHomePressedListener listener) {
        mListener = listener;
    }

    public void startWatch() {
        if (!mWatching) {
            // Each startWatch needs a stopWatch on the same context before that context is
            // destroyed, or the registered receiver leaks.
            mContext.registerReceiver(mReceiver, mFilter);
            mWatching = true;
        }
    }

    public void stopWatch() {
        if (mWatching) {
            mContext.unregisterReceiver(mReceiver);
            mWatching = false;
        }
    }
}
