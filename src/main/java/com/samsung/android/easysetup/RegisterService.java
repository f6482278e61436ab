/*
 * Runs TV registration and TV power-on work in a service started by the beacon receiver.
 * onStartCommand dispatches on the "action" extra to RegisterControl or TVPowerControl and gives
 * each the shared finish listener. That listener stops the service only when neither control is
 * still busy, so the job that ends last shuts it down. While the service is alive, the process is
 * marked important through the activity manager: set in onCreate and cleared in onDestroy.
 */
package com.samsung.android.easysetup;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.samsung.android.easysetup.tvmanager.TVPowerControl;
import com.samsung.android.easysetup.tvmanager.register.RegisterControl;
import com.samsung.android.easysetup.utils.DLog;
import com.samsung.android.library.beaconmanager.Tv;

import java.util.Locale;

public class RegisterService extends Service {

	private String TAG = "RegisterService";

	RegisterControl mRegisterControl = null;
	TVPowerControl mTVPowerControl = null;

	/**
	 * Returns false and keeps the service alive while power control is running or a registration
	 * is in progress. Otherwise it calls stopSelf through stopService and returns true.
	 */
	IFinishListener mBeaconManagerFinishedListener = new IFinishListener() {
		@Override
		public boolean onFinished(boolean force) {
			boolean ret = false;
			DLog.w(TAG, "onFinished ", "force:" + force);
			if (mTVPowerControl != null && mTVPowerControl.isRunning()) {
				DLog.w(TAG, "onFinished ", "PowerControl is running");
			} else if (mRegisterControl != null && mRegisterControl.isRegisterProgressing()) {
				DLog.w(TAG, "onFinished ", "RegisterControl is running");
			} else {
				ret = stopService(force);
			}

			return ret;
		}
	};

	private Context mContext;

	public interface IFinishListener {
		boolean onFinished(boolean force);
	}

	/**
	 * Identifies this service's importance request to the activity manager. The same instance is
	 * passed when setting and clearing the flag.
	 */
	final IBinder mForegroundToken = new Binder();

	@Override
	public void onCreate() {
		DLog.v(TAG, "onCreate", "");

		mContext = getApplicationContext();
		mRegisterControl = new RegisterControl(mContext);
		mTVPowerControl = new TVPowerControl(mContext);

		setProcessForeground(true);
		super.onCreate();
	}

	/**
	 * Always returns true after stopSelf. The busy checks in the finish listener decide whether
	 * this runs at all.
	 */
	private boolean stopService(boolean force) {
		DLog.w(TAG, "Stop Service ", " -- ");
		stopSelf();

		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DLog.d(TAG, "onStartCommand", "");

		if (intent != null) {
			String action = intent.getStringExtra("action");
			// The action arrives as an extra because the receiver builds an explicit component
			// intent.
			if ("com.samsung.android.easysetup.registertv".equals(action)) {
				startRegisterAction(intent);
			} else if ("com.samsung.android.easysetup.tvmanager.TV_POWER_ON".equals(action)) {
				startTvPowerControl(intent);
			}
		} else {
			// A restart with no intent has nothing to dispatch, so the service asks not to be
			// recreated.
			return START_NOT_STICKY;
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void startTvPowerControl(Intent intent) {
		DLog.d(TAG, "startTvPowerControl", "run");
		if (mTVPowerControl == null)
			mTVPowerControl = new TVPowerControl(mContext);

		mTVPowerControl.setFinishListener(mBeaconManagerFinishedListener);
		mTVPowerControl.onStart(intent);
	}

	private void startRegisterAction(Intent intent) {
		DLog.d(TAG, "startRegisterAction", "run");
		String btMac = intent.getStringExtra("btMac");
		String deviceName = intent.getStringExtra("deviceName");
		boolean needDisable = intent.getBooleanExtra("needDisable", false);
		boolean isOOB = intent.getBooleanExtra("isOOB", false);
		boolean needMBR = intent.getBooleanExtra("needMBR", false);

		// A missing or empty MAC sends a completion broadcast at once. It then forces the finish
		// check, which stops the service unless the other control is busy.
		if (btMac == null || btMac.length() <= 0) {
			DLog.w(TAG, "RunnableRegisterTv", "btMac is wrong");
			RegisterControl.Broadcast_RegisterTvCompleted(mContext, true, false,
					null, null);
			mBeaconManagerFinishedListener.onFinished(true);
		} else {
			if (mRegisterControl == null)
				mRegisterControl = new RegisterControl(mContext);

			// Upper-casing with a fixed locale keeps the address format independent of the device
			// language. For example, "aa:bb:cc:11:22:33" becomes "AA:BB:CC:11:22:33".
			Tv t = new Tv(deviceName, btMac.toUpperCase(Locale.ENGLISH), null,
					null, null, null, null, null, 0, 1);

			mRegisterControl.setFinishListener(mBeaconManagerFinishedListener);
			mRegisterControl.doRegisterTvAction(t, needDisable, isOOB, needMBR);
		}
	}

	/**
	 * A RemoteException is only logged, so the service keeps running without the importance flag.
	 */
	private void setProcessForeground(boolean isForeground) {
		DLog.d(TAG, "setProcessForeground", "isForeground:" + isForeground);
		try {
			IActivityManager mAm = ActivityManagerNative.getDefault();
			mAm.setProcessImportant(mForegroundToken, android.os.Process.myPid(), isForeground, TAG);
		} catch (RemoteException e) {
			DLog.w(TAG, "setProcessForeground", "RemoteException", e);
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * Lets a client in the same process that binds reach the service instance directly.
	 */
	public class LocalBinder extends Binder {
		RegisterService getService() {
			return RegisterService.this;
		}
	}

	@Override
	public void onDestroy() {
		DLog.v(TAG, "onDestroy", "");
		// Clears the importance flag set in onCreate, using the same token.
		setProcessForeground(false);
		super.onDestroy();
	}
}
