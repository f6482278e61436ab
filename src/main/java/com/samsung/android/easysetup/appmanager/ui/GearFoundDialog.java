/*
 * Asks the user about a nearby wearable described by the "NAME", "MAC", "MANAGER" and "DATA"
 * extras of the launching intent. checkNearbyGear maps the manager name to a package through
 * getPackageName. If that package is installed it shows connect texts, otherwise download texts,
 * and it sends a matching logging broadcast. Pressing OK sends a broadcast whose action depends on
 * the installer's version code. Dismissing the dialog finishes the activity; a configuration
 * change first detaches that listener, so the activity survives while the dialog is rebuilt.
 */
package com.samsung.android.easysetup.appmanager.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

import com.samsung.android.easysetup.CommonDialogActivity;
import com.samsung.android.easysetup.R;
import com.samsung.android.easysetup.appmanager.AppConst;
import com.samsung.android.easysetup.utils.DLog;
import com.samsung.android.easysetup.utils.Util;

public class GearFoundDialog extends CommonDialogActivity {
    static final String TAG = "GearFoundDialog";

    private Context mContext = null;
    private Dialog mGearDialog = null;
    private String mDeviceName = null;
    private String mDeviceAddress = null;
    private String mDeviceManager = null;
    /**
     * Raw bytes from the launching intent, forwarded unchanged in the "DATA" extra of the OK
     * broadcast.
     */
    private byte[] mData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DLog.v(TAG, "onCreate", "forWearable");

        mContext = this;
        Intent intent = getIntent();
        if (intent != null) {
            mDeviceName = intent.getStringExtra("NAME");
            mDeviceAddress = intent.getStringExtra("MAC");
            mDeviceManager = intent.getStringExtra("MANAGER");
            mData =  intent.getByteArrayExtra("DATA");

            // Any of the four extras may be null; checkNearbyGear falls back for the name and
            // manager, and passes address and data on as they are.
            checkNearbyGear();
        } else {
            DLog.e(TAG, "onCreate", "forWearable ERROR - missed Intent data");
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        DLog.e(TAG, "onDestroy", "forWearable");
        super.onDestroy();
    }

    public void onConfigurationChanged (Configuration newConfig)
    {
        DLog.v(TAG, "onConfigurationChanged", "forWearable newConfing.orientation: "+newConfig.orientation);

        // The previous dialog is dismissed without finishing, then a new one is built and shown.
        // It runs before the super call.
        if (mGearDialog != null) {
            // The dismiss listener calls finish(), so it must be removed before dismissing here,
            // or the rebuild would close the activity.
            mGearDialog.setOnDismissListener(null);
            mGearDialog.dismiss();
        }
        // Builds a fresh dialog and checks the installed state again, so the texts follow the
        // current state; it also sends another "Requested" logging broadcast on each change.
        checkNearbyGear();
        super.onConfigurationChanged(newConfig);
    }

    protected void checkNearbyGear() {
        DLog.d(TAG, "checkNearbyGear", "forWearable mNearbyGear: " + mDeviceName);

        String Name;
        if (mDeviceName != null) {
            Name = mDeviceName;
        } else {
            Name = "Wearable";
        }

        String Message;
        String Title;
        // The result picks both the dialog texts and the logging label: "Setup" when the package
        // is installed, "Install" when it is not.
        if (Util.isAppInstalled(mContext, getPackageName(mDeviceManager),0)) {
            Message = getString(R.string.tap_ok_to_connect, Name);
            Title = getString(R.string.connect_to_ps, Name);
            Util.sendBroadCastforLogging(mContext, "GROB", "Setup Requested");
        } else {
            Message = getString(R.string.tap_ok_to_download, Name);
            Title = getString(R.string.install_device_manager);
            Util.sendBroadCastforLogging(mContext, "GROB", "Install Requested");
        }
        try {
            // show() both displays the dialog and returns it. The dismiss listener is attached
            // afterwards and still fires on the later dismiss.
            mGearDialog = new AlertDialog.Builder(mContext)
            .setTitle(Title)
            .setMessage(Message)
            .setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                // Throws NameNotFoundException when the installer package is
                                // absent; the catch below logs it, and no broadcast is sent.
                                int versionCode = (mContext.getPackageManager().getPackageInfo(AppConst.PACKAGE_NAME_WEARABLE_INSTALLER, 0)).versionCode;
                                DLog.s(TAG, "onClick", "forWearable mDeviceManager : " + mDeviceManager + ", installer versionCode : " + versionCode + ", string : " + Util.byteToString(mData));

                                Intent intent = null;
                                // Version ranges choose the action. 101–199 uses the first action
                                // plus a "WM_MANAGER" extra, 200–299 the second, and 300 or more
                                // the third. For example, 250 gives the second. Below 101 nothing
                                // is sent.
                                if (versionCode < 200 && versionCode >= 101) {
                                    intent = new Intent("com.samsung.android.sconnect.action.CONNECT_WEARABLE");
                                    intent.putExtra("WM_MANAGER", mDeviceManager);
                                } else if (versionCode < 300 && versionCode >= 200) {
                                    intent = new Intent("com.samsung.android.wmanger.action.CONNECT_WEARABLE");
                                } else if (versionCode >= 300) {
                                    intent = new Intent("com.samsung.android.action.BLUETOOTH_DEVICE");
                                } else {
                                    DLog.i(TAG, "onClick", "wrong version");
                                    // Returning here also skips the "Accepted" logging broadcast.
                                    return;
                                }
                                intent.putExtra("MAC", mDeviceAddress);
                                intent.putExtra("DATA", mData);
                                mContext.sendBroadcast(intent);

                                // Checks the installed state again at click time, so the logged
                                // label reflects the state at that moment.
                                if (Util.isAppInstalled(mContext, getPackageName(mDeviceManager),0)) {
                                    Util.sendBroadCastforLogging(mContext, "GROB", "Setup Accepted");
                                } else {
                                    Util.sendBroadCastforLogging(mContext, "GROB", "Install Accepted");
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                DLog.e(TAG, "onClick", "forWearable WearableInstaller is not preloaded! - " + e);
                            }
                        }
                    })
            .setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        // Does not call finish() itself; an AlertDialog button dismisses the
                        // dialog, and the dismiss listener then finishes the activity.
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            DLog.v(TAG, "onClick", "forWearable Negative button");
                            if (Util.isAppInstalled(mContext, getPackageName(mDeviceManager),0)) {
                                Util.sendBroadCastforLogging(mContext, "GROB", "Setup Rejected");
                            } else {
                                Util.sendBroadCastforLogging(mContext, "GROB", "Install Rejected");
                            }
                        }
                    })
            .show();
            mGearDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
                @Override
                public void onDismiss(DialogInterface arg0) {
                    DLog.v(TAG, "onDismiss", "forWearable Dismiss");
                    finish();
                }
            });
        } catch (Exception e) {
            DLog.e(TAG, "checkNearbyGear", "forWearable exception : " + e);
        }
    }

    /**
     * Static overload taking a String, separate from Context.getPackageName(). A null or
     * "watchmanager" name maps to PACKAGE_NAME_GEAR_MANAGER and "wms" maps to
     * PACKAGE_NAME_WINGTIP_MANAGER. Any other name is appended to the prefix, so "foo" gives
     * PACKAGE_NAME_WEARABLE_MANAGER + ".foo".
     */
    private static String getPackageName(String mDeviceManager) {
        String retPackageName = "";
        if (mDeviceManager == null || mDeviceManager.equals("watchmanager")) {
            retPackageName = AppConst.PACKAGE_NAME_GEAR_MANAGER;
        } else if (mDeviceManager.equals("wms")) {
            retPackageName = AppConst.PACKAGE_NAME_WINGTIP_MANAGER;
        } else {
            retPackageName = AppConst.PACKAGE_NAME_WEARABLE_MANAGER + "." + mDeviceManager;
        }
        return retPackageName;
    }

}
