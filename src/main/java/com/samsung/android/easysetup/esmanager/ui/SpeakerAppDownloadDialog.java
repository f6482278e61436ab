/*
 * Shows a single alert dialog inside an activity that offers either to open an app's store page or
 * to launch the installed app, chosen by the dialogType extra. onCreate reads the extras into
 * fields, finishes at once when packageName is missing or the type is UNKOWN, and then calls one
 * of the two show methods. Both methods build the shared mDialog only on their first call and
 * afterwards just re-show it, which onConfigurationChanged relies on. Buttons and the back key end
 * the activity with finish(), and onDestroy dismisses the dialog if it is still visible.
 */
package com.samsung.android.easysetup.esmanager.ui;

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
import com.samsung.android.easysetup.utils.DLog;

public class SpeakerAppDownloadDialog extends CommonDialogActivity {
    static final String TAG = "SpeakerAppDownloadDialog";

    /**
     * Values of the dialogType extra; UNKOWN is also the default when the extra is absent, and it
     * makes onCreate finish.
     */
    public static final int UNKOWN=0;
    public static final int INSTALL=1;
    public static final int LAUNCH=2;

    private Context mContext;

    /**
     * Created lazily by whichever show method runs first and reused afterwards, so its title and
     * message are fixed at that moment.
     */
    private Dialog mDialog = null;

    private String packageName = null;
    private String appName;
    /**
     * Used in the dialog messages when the intent carries no deviceName extra.
     */
    private String deviceName = "Samsung Wireless Audio";
    private boolean googleMarket = true;
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the builders and click handlers, which run inside anonymous classes where this
        // refers to the listener.
        mContext = this;
        Intent mIntent = getIntent();
        if (mIntent != null) {
            // getStringExtra returns null when the extra is absent; the field's initial value
            // then stays.
            String extraDeviceName = mIntent.getStringExtra("deviceName");
            if (extraDeviceName != null) {
                deviceName = extraDeviceName;
            }
            packageName = mIntent.getStringExtra("packageName");
            appName = mIntent.getStringExtra("appName");
            if ( appName == null ) {
                appName = "Wireless Audio - Multiroom";
            }
            googleMarket = mIntent.getBooleanExtra("marketName", true);
            type = mIntent.getIntExtra("dialogType", UNKOWN);
            DLog.v(TAG, "speakerDownloadCheck",
                    "onCreate appName (" + appName + ")  packageName  (" + packageName + ")  googleMarket  (" + googleMarket + ") dialog type(1:install 2:launch): "+type);

            // A type other than the three constants passes this check but matches neither branch
            // below, so no dialog is shown and the activity stays open.
            if ( packageName == null || type == UNKOWN ){
                finish();
                return;
            }
            if ( type == INSTALL ) {
                showAppInstallDialogLayout();
            } else if ( type == LAUNCH) {
                showAppLaunchDialogLayout();
            }
        } else {
            DLog.e(TAG, "speakerDownloadCheck",
                    "ERROR - missed Intent data" );
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        DLog.e(TAG, "speakerDownloadCheck",
                "onDestroy" );
        // Dismissing here stops a showing dialog from outliving the activity's window, which
        // Android reports as a leaked window.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DLog.v(TAG, "speakerDownloadCheck",
                "onConfigurationChanged newConfing.orientation: " + newConfig.orientation );
        // mDialog already exists at this point, so this only re-shows it if it is hidden. The
        // dialog is not rebuilt, so strings loaded from resources keep their earlier values.
        if ( type == INSTALL ) {
            showAppInstallDialogLayout();
        } else if ( type == LAUNCH) {
            showAppLaunchDialogLayout();
        }
    }

    public void showAppInstallDialogLayout() {
        if (mDialog == null) {
            mDialog = new AlertDialog.Builder(mContext)
                .setTitle(appName)
                .setMessage(getString(R.string.speaker_app_install_message, appName, deviceName, appName))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
                        marketLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (!googleMarket) {
                            marketLaunch.setData(Uri.parse("samsungapps://ProductDetail/" + packageName));
                        } else {
                            marketLaunch.setData(Uri.parse("market://details?id=" + packageName));
                        }
                        try {
                            mContext.startActivity(marketLaunch);
                        } catch (ActivityNotFoundException e) {
                            DLog.e(TAG, "speakerDownloadCheck", "ActivityNotFoundException", e);
                        }
                        // finish runs whether or not a store activity was found, so the dialog
                        // closes either way.
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DLog.i(TAG, "speakerDownloadCheck", "finish: User selects the cancel");
                        finish();
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {

                        // The listener returns true for every key, so the dialog handles no key
                        // itself and the back key closes it only through finish here.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            DLog.i(TAG, "speakerDownloadCheck", "finish: User selects the back key");
                            finish();
                        }
                        return true;
                    }
                })
                .create();
       }
       if (!mDialog.isShowing())
           mDialog.show();
    }

    public void showAppLaunchDialogLayout() {
        if (mDialog == null) {
            mDialog = new AlertDialog.Builder(mContext)
                .setTitle(getString(R.string.speaker_app_launch_title, appName))
                .setMessage(getString(R.string.speaker_app_launch_message, deviceName, appName))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getLaunchIntentForPackage returns null when the package has no launch
                        // activity, and startActivity then throws; the catch logs and finishes.
                        // Unlike the install path, a launch does not finish this activity.
                        try {
                            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                            startActivity(launchIntent);
                        } catch (Exception ex) {
                            DLog.e(TAG, "speakerDownloadCheck", ""+ex);
                            finish();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DLog.i(TAG, "speakerDownloadCheck", "finish: User selects the cancel");
                        finish();
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {

                    // As in the install dialog, every key is consumed and only the back key
                    // finishes the activity.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        DLog.i(TAG, "speakerDownloadCheck", "finish: User selects the back key");
                        finish();
                    }
                    return true;
                    }
                })
                .create();
        }
        // The isShowing check makes a repeat call do nothing while the dialog is up.
        if (!mDialog.isShowing())
            mDialog.show();
    }

}
