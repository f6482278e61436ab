/*
 * Shows a single dialog whose kind comes from the launching intent's "dialogType" extra. INSTALL
 * opens a store page for "packageName"; LAUNCH starts that installed package and passes the
 * "spcdata" extra on. onCreate copies the extras into fields and finishes at once if the package
 * name is missing or the type is UNKOWN; otherwise it calls the matching show method. Each show
 * method builds its dialog only while mDialog is null and shows it if hidden, so calling it again
 * from onConfigurationChanged reuses the same dialog. Both buttons in each dialog and the back key
 * call finish(), and onDestroy dismisses a dialog that is still showing.
 */
package com.samsung.android.easysetup.appmanager.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.samsung.android.easysetup.CommonDialogActivity;
import com.samsung.android.easysetup.R;
import com.samsung.android.easysetup.appmanager.AppConst;
import com.samsung.android.easysetup.utils.DLog;
import com.samsung.android.easysetup.utils.Util;

public class AppInstallDialog extends CommonDialogActivity {
    static final String TAG = "AppInstallDialog";

    /**
     * Values of the "dialogType" extra. UNKOWN is also the default when the extra is absent, which
     * makes onCreate finish.
     */
    public static final int UNKOWN = 0;
    public static final int INSTALL = 1;
    public static final int LAUNCH = 2;

    private Context mContext = null;
    private Dialog mDialog = null;
    private String mPackageName = null;
    private String mAppName = null;
    /**
     * Defaults to APPINSTALL_VALUE_MARKET_PLAY_STORE when the extra is absent; any other value
     * picks the second store URI scheme.
     */
    private int mMarketType = 0;
    private String mSpcData = null;
    private int mType =  UNKOWN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.mContext = this;
        Intent intent = getIntent();
        if (intent != null) {
            this.mPackageName = intent.getStringExtra("packageName");
            this.mAppName = intent.getStringExtra("appName");
            this.mMarketType = intent.getIntExtra("marketType", AppConst.APPINSTALL_VALUE_MARKET_PLAY_STORE);
            this.mSpcData = intent.getStringExtra("spcdata");
            // A missing "appName" leaves mAppName null, which then becomes the dialog title and
            // the format arguments.
            this.mType = intent.getIntExtra("dialogType", UNKOWN);

            // finish() only schedules the close, so nothing more is done in this call.
            if (this.mPackageName == null || this.mType == UNKOWN) {
                finish();
                return;
            }
            // Runs only while the screen is off, before any dialog is shown.
            if(!Util.isScreenOn(this.mContext)){
                Util.activityEffect(this.mContext);
            }
            if (this.mType == INSTALL) {
                showAppInstallDialogLayout();
            } else if (this.mType == LAUNCH) {
                showAppLaunchDialogLayout();
            }

        } else {
            DLog.e(TAG, "speakerDownloadCheck", "ERROR - missed Intent data");
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        DLog.e(TAG, "AppInstallDownloadCheck", "onDestroy");
        // Dismissing a dialog that is still showing before the activity goes away avoids leaking
        // its window.
        if (this.mDialog != null && this.mDialog.isShowing()) {
            this.mDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * mDialog already exists at this point, so the show method only re-shows it; no new dialog is
     * built and its texts are not reformatted.
     */
    public void onConfigurationChanged (Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        DLog.v(TAG, "AppInstallDownloadCheck", "onConfigurationChanged newConfing.orientation: "+newConfig.orientation);

        if(this.mType == INSTALL){
            showAppInstallDialogLayout();
        }else if(this.mType == LAUNCH){
            showAppLaunchDialogLayout();
        }
    }

    public void showAppInstallDialogLayout() {
        // Build-once guard: later calls reuse this dialog and keep its original texts.
        if (this.mDialog == null) {
            this.mDialog = new AlertDialog.Builder(this.mContext)
            .setTitle(this.mAppName)
            .setMessage(getString(R.string.speaker_app_install_message, this.mAppName, this.mAppName, this.mAppName))
            .setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The store screen is started in its own task, because this activity
                            // finishes right after starting it.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (AppInstallDialog.this.mMarketType == AppConst.APPINSTALL_VALUE_MARKET_PLAY_STORE) {
                                intent.setData(Uri.parse("market://details?id=" + AppInstallDialog.this.mPackageName));
                            } else {
                                intent.setData(Uri.parse("samsungapps://ProductDetail/" + AppInstallDialog.this.mPackageName));
                            }
                            try {
                                AppInstallDialog.this.mContext.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                DLog.e(TAG, "AppInstallDownloadCheck", "ActivityNotFoundException", e);
                            }
                            finish();
                        }
                    })
            .setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            DLog.i(TAG, "AppInstallDownloadCheck", "finish: User selects the cancel");
                            finish();
                        }
                    })
            .setOnKeyListener(new Dialog.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode,
                        KeyEvent event) {
                    // Returns true for every key, so the dialog consumes all keys: back finishes
                    // the activity, and other keys do nothing.
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            DLog.i(TAG, "AppInstallDownloadCheck", "finish: User selects the back key");
                            finish();
                            break;
                    }
                    return true;
                }
            }).create();
        }
        // Prevents calling show() on a dialog that is already visible.
        if (this.mDialog!= null && this.mDialog.isShowing() == false) {
            this.mDialog.show();
        }
    }

    public void showAppLaunchDialogLayout() {
        // Same build-once guard as the install dialog, so this launch dialog is also created only
        // once per activity.
        if (this.mDialog == null) {
            this.mDialog = new AlertDialog.Builder(this.mContext)
            .setTitle(getString(R.string.speaker_app_launch_title, this.mAppName))
            .setMessage(getString(R.string.speaker_app_launch_message, this.mAppName, this.mAppName))
            .setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                // getLaunchIntentForPackage returns null when the package has no
                                // launchable activity. putExtra then throws, and the catch logs
                                // the error and finishes.
                                Intent intent = getPackageManager().getLaunchIntentForPackage(AppInstallDialog.this.mPackageName);
                                // mSpcData is passed as received, null included, under the same
                                // "spcdata" key.
                                intent.putExtra("spcdata", AppInstallDialog.this.mSpcData);
                                startActivity(intent);
                                finish();
                            } catch (Exception e) {
                                DLog.e(TAG, "AppInstallDownloadCheck", "" + e);
                                finish();
                            }
                        }
                    })
            .setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            DLog.i(TAG, "AppInstallDownloadCheck", "finish: User selects the cancel");
                            finish();
                        }
                    })
            .setOnKeyListener(new Dialog.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode,
                        KeyEvent event) {
                    // As in the install dialog, every key is consumed and only back has an effect.
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            DLog.i(TAG, "AppInstallDownloadCheck", "finish: User selects the back key");
                            finish();
                            break;
                    }
                    return true;
                }
            }).create();
        }
        if (this.mDialog!= null && this.mDialog.isShowing() == false) {
            this.mDialog.show();
        }
    }
}
