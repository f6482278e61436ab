/*
 * Keeps the running Application in a static field and owns a main-looper Handler, so any code can
 * post, delay or cancel Runnables on the main thread. Both are set in onCreate, and before it runs
 * getApp returns null.
 */
package com.samsung.android.easysetup;

import android.app.Application;
import android.os.Handler;

import com.samsung.android.easysetup.utils.DLog;

public class App extends Application {

	private static final String TAG = "EasyConnectUtil";
	private static App sInstance;
	private Handler mHandler;

	public static App getApp() {
		return sInstance;
	}

	public void post(Runnable r) {
		mHandler.post(r);
	}

	public void postDelayed(Runnable r, long delayMillis) {
		mHandler.postDelayed(r, delayMillis);
	}

	public void cancel(Runnable r) {
		mHandler.removeCallbacks(r);
	}

	@Override
	public void onCreate() {
		sInstance = this;
		DLog.i(TAG, "onCreate", "created!!");
		super.onCreate();
		mHandler = new Handler(getMainLooper());
	}

}
