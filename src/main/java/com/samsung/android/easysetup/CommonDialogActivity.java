/*
 * Hosts one dialog chosen at launch and finishes as soon as that dialog goes away. onCreate starts
 * a HomeWatcher that closes the activity on a home press. It then reads a class name from the
 * EXTRA_VIEW_KEY extra and has getDialogInstance build the matching ICommonDialog from a fixed
 * list. The built dialog is shown with a dismiss listener that finishes the activity, and if none
 * can be built the activity finishes at once. onDestroy stops the watcher started in onCreate.
 */
package com.samsung.android.easysetup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.samsung.android.easysetup.tvmanager.ui.NotSupportIRDialog;
import com.samsung.android.easysetup.tvmanager.ui.RegisterFailDialog;
import com.samsung.android.easysetup.utils.DLog;
import com.samsung.android.easysetup.utils.ui.HomeWatcher;
import com.samsung.android.easysetup.utils.ui.OnHomePressedListener;

public class CommonDialogActivity extends Activity {
	public static final String TAG = "CommonDialogActivity";

	/**
	 * Only these classes can be created from the intent extra. Each needs a public no-argument
	 * constructor and must implement ICommonDialog, or getDialogInstance yields null.
	 */
	private static final Class<?>[] mDialogViewArr = {
		NotSupportIRDialog.class,
		RegisterFailDialog.class
	};
	public static final String EXTRA_VIEW_KEY = "Dialogview";

	protected AlertDialog mDialog;
	protected HomeWatcher mHomeWatcher;

	/**
	 * The activity calls show() on the returned dialog and sets its own dismiss listener, which
	 * replaces any dismiss listener the implementation set.
	 */
	public interface ICommonDialog {
		AlertDialog setDialog(Activity content);
	}

	@Override
	protected void onDestroy() {
		DLog.d(TAG, "onDestroy", "");
		if (mHomeWatcher != null)
			mHomeWatcher.stopWatch();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DLog.d(TAG, "onCreate", "");

		mHomeWatcher = new HomeWatcher(CommonDialogActivity.this);
		mHomeWatcher.setOnHomePressedListener(new OnHomePressedListener() {
			@Override
			public void onHomePressed() {
				DLog.d(TAG, "onHomePressed", "");
				finish();
			}

			@Override
			public void onHomeLongPressed() {
			}
		});
		mHomeWatcher.startWatch();

		Intent it = getIntent();
		if (it != null) {
			// The extra must be a fully qualified class name, such as the value of
			// RegisterFailDialog.class.getName().
			if (it.getStringExtra(EXTRA_VIEW_KEY) != null) {
				String extravalue = it.getStringExtra(EXTRA_VIEW_KEY);
				DLog.d(TAG, "onCreate", "Intent.getStringExtra : " + extravalue);

				ICommonDialog iCommonDialog = getDialogInstance(extravalue);
				if (iCommonDialog != null)
					mDialog = iCommonDialog.setDialog(this);

				if (mDialog != null) {
					mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							finish();
						}
					});
					mDialog.show();
				} else {
					DLog.d(TAG, "onCreate", "Dialog is null");
					finish();
				}
			}
		}
	}

	/**
	 * Matches by exact class name and creates the instance through reflection. Returns null when
	 * no entry matches, when the class isn't an ICommonDialog, or when construction throws.
	 */
	private ICommonDialog getDialogInstance(String extravalue) {
		if (mDialogViewArr == null) {
			DLog.d(TAG, "getDialogInstance", "DialogViewArr is null");
			return null;
		}

		try {
			for (Class<?> item : mDialogViewArr) {
				if (item.getName().equals(extravalue)) {
					Object dialog = item.newInstance();
					if (dialog instanceof ICommonDialog) {
						return (ICommonDialog) dialog;
					}
				}
			}
		} catch (Exception e) {
			DLog.e(TAG, "getDialogInstance", "" + e);
			return null;
		}
		DLog.d(TAG, "getDialogInstance", extravalue + " not include in Dialog List ");
		return null;
	}
}
