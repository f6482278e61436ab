/*
 * Builds the dialog that reports a failed registration with a device. setDialog reads a device and
 * a numeric reason from the launching Intent. getRegisterResultString turns these into a localized
 * message. The dialog shows that message with an OK button that only dismisses it. An exception
 * while building returns null.
 */
package com.samsung.android.easysetup.tvmanager.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.samsung.android.easysetup.CommonDialogActivity;
import com.samsung.android.easysetup.R;
import com.samsung.android.easysetup.tvmanager.register.RegisterAction;
import com.samsung.android.easysetup.utils.DLog;
import com.samsung.android.library.beaconmanager.Tv;

public class RegisterFailDialog implements CommonDialogActivity.ICommonDialog {
    public static final String TAG = "RegisterFailDialog";
    public static final String EXTRA_DEVICE = "DEVICE";
    public static final String EXTRA_FAIL_REASON = "REASON";

    /**
     * Names the device by its model name. It falls back to a default string resource when the
     * device or its model name is null.
     */
    private String getRegisterResultString (Context context , Tv device, int result) {
        String deviceName;
        if (device != null) {
            if (device.getModelName() != null) {
               deviceName  = device.getModelName();
            } else {
               deviceName = context.getString(R.string.setup_default_model_name);
            }
        } else {
            deviceName = context.getString(R.string.setup_default_model_name);
        }

        String message = "";
        // The list-full code gives a message without the device name, and rejected and deny share
        // one message. Every other code, including unknown ones, gets the generic failure message.
        // For example, REGISTER_DENY for a device with model name X gives the rejected text filled
        // in with X.
        if (result == RegisterAction.REGISTER_TV_LIST_MAX) {
            message = context.getString(R.string.register_max);
        } else if (result == RegisterAction.REGISTER_REJECTED || result == RegisterAction.REGISTER_DENY) {
            message = context.getString(R.string.register_rejected, deviceName);
        } else {
            message = context.getString(R.string.failed_register, deviceName);
        }
        return message;
    }

    @Override
    public AlertDialog setDialog(Activity context) {
        if (context == null) {
            DLog.d(TAG, "setDialog", "context is null");
            return null;
        }
        AlertDialog dialog = null;
        String dialogmessage = "";
        Intent intent = context.getIntent();
        if (intent != null) {
            Tv device = intent.getParcelableExtra(EXTRA_DEVICE);
            // An absent reason defaults to REGISTER_FAIL, which then goes through the same
            // mapping.
            int reason = intent.getIntExtra(EXTRA_FAIL_REASON, RegisterAction.REGISTER_FAIL);

            dialogmessage = getRegisterResultString(context, device, reason);
        }

        // This runs even when the Intent is null, in which case the dialog shows an empty message.
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                    .setMessage(dialogmessage)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // The listener does nothing, so pressing OK only dismisses the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                 });


            dialog = builder.create();
        } catch (Exception e) {
            DLog.d(TAG, "setDialog", "" + e);
            return null;
        }
        return dialog;
    }

}
