/*
 * Builds the dialog for a shared dialog activity from the extras on that activity's launching
 * Intent. setDialog chooses a title and message from three boolean flags. It then builds a light
 * alert-themed dialog with one OK button, which runs a positive callback carried in a parcelable
 * extra. If the context or Intent is null, or building throws, it returns null instead of a
 * dialog.
 */
package com.samsung.android.easysetup.tvmanager.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.samsung.android.easysetup.CommonDialogActivity;
import com.samsung.android.easysetup.R;
import com.samsung.android.easysetup.utils.DLog;
import com.samsung.android.easysetup.utils.ui.CommonDialogParcelable;

public class NotSupportIRDialog implements CommonDialogActivity.ICommonDialog {
    public static final String TAG = "NotSupportIRDialog";
    /**
     * Key of the parcelable extra whose callback, if present, runs when OK is pressed.
     */
    public static final String EXTRA_KEY_PARCELABLE = "Parcelable";
    public static final String EXTRA_KEY_OOBE_USE_TV_REMOCON = "tv_remocon";
    public static final String EXTRA_KEY_OOBE_USE_CONTROLTV_REMOCON = "controltv";
    public static final String EXTRA_KEY_REGISTER = "register";


    @Override
    public AlertDialog setDialog(Activity context) {
        // Without an activity there is no Intent to read, so no dialog is built.
        if (context == null) {
            DLog.d(TAG, "setDialog", "context is null");
            return null;
        }
        AlertDialog dialog = null;
        String dialogmessage = "";
        String dialogTitle = null;
        Intent intent = context.getIntent();
        // A null Intent leaves dialog null, so the method returns null.
        if (intent != null) {

            // The flags are tested in this order and only the first true one counts: tv_remocon
            // beats controltv, which beats register. The register case sets a message but no
            // title. With no flag set, the message stays empty and the dialog shows only the OK
            // button.
            if (intent.getBooleanExtra(EXTRA_KEY_OOBE_USE_TV_REMOCON, false)) {
                dialogTitle = context.getString(R.string.dialog_oobe_use_tv_remocon_title);
                dialogmessage = context.getString(R.string.dialog_oobe_use_tv_remocon_message);
            } else if (intent.getBooleanExtra(EXTRA_KEY_OOBE_USE_CONTROLTV_REMOCON, false)) {
                dialogTitle = context.getString(R.string.dialog_oobe_use_control_tv_title);
                dialogmessage = context.getString(R.string.dialog_oobe_use_control_tv_message);
            } else if (intent.getBooleanExtra(EXTRA_KEY_REGISTER, false)) {
                dialogmessage = context.getString(R.string.dialog_register_tv_not_support_ir_message);
            }

            // May be null. It is final so that the click listener below can capture it.
            final CommonDialogParcelable cdp = intent.getParcelableExtra(EXTRA_KEY_PARCELABLE);
            try {

                AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                        .setMessage(dialogmessage)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // With no parcelable or no callback, pressing OK only dismisses the
                            // dialog.
                            if (cdp != null && cdp.getCallback() != null) {
                               cdp.getCallback().runPositiveEvent();
                            }
                        }
                     });

                if (null != dialogTitle) {
                    builder.setTitle(dialogTitle);
                }

                dialog = builder.create();
            } catch (Exception e) {
                DLog.d(TAG, "setDialog", "" + e);
                return null;
            }
        }
        return dialog;
    }

}
