/*
 * Keeps track of the TV registrations in progress and acts on the status each one reports. Each
 * started RegisterAction is stored in a static map keyed by the TV's Bluetooth MAC and reports
 * back through the one listener held by this instance. When device info is exchanged, the listener
 * sends a local broadcast and may open a remote-control screen. When a registration finishes, it
 * removes the action, saves the TV to the database or deletes it, sends a completion broadcast and
 * picks a dialog. The other methods look up and update the registered-TV database. Construct the
 * instance with a context first; terminate clears that context, so it must be the last call.
 */
package com.samsung.android.easysetup.tvmanager.register;

import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.samsung.android.easysetup.CommonDialogActivity;
import com.samsung.android.easysetup.R;
import com.samsung.android.easysetup.RegisterService;
import com.samsung.android.easysetup.tvmanager.database.RegisteredTvDBHelper;
import com.samsung.android.easysetup.tvmanager.ui.NotSupportIRDialog;
import com.samsung.android.easysetup.tvmanager.ui.RegisterFailDialog;
import com.samsung.android.easysetup.utils.BeaconNotification;
import com.samsung.android.easysetup.utils.DLog;
import com.samsung.android.easysetup.utils.FeatureUtil;
import com.samsung.android.easysetup.utils.Util;
import com.samsung.android.easysetup.utils.ui.CommonDialogParcelable;
import com.samsung.android.library.beaconmanager.Tv;

import java.util.HashMap;
import java.util.Iterator;

public class RegisterControl {

    public static final String EXTRA_DEVICE                         = "DEVICE";
    public static final String EXTRA_FAIL_REASON                    = "REASON";
    private static final String TAG                                 = "TvRegisterControl";
    /**
     * Static, so every instance and the static disableBT share it. An entry is added only when
     * exchangeRegisterInfo returns true, and is removed by REGISTER_FINISHED or terminate.
     */
    private static HashMap<String, RegisterAction> mRegisterActions = new HashMap<String, RegisterAction>();
    private Context mContext                                        = null;
    private RegisteredTvDBHelper mRegisteredTvDbHelper;
    /**
     * Called with true when the last in-progress registration finishes; stays null until
     * setFinishListener is called.
     */
    private RegisterService.IFinishListener mScanFinishListener     = null;

    /**
     * Every RegisterAction created by this instance reports through this one listener, so any
     * state it reads is shared across concurrent registrations.
     */
    private RegisterAction.ITvRegisterActionListener mlistener      = new RegisterAction.ITvRegisterActionListener() {
        @Override
        public void onRegistrationStatusChanged(int status, int result, final Tv tv, String extData, boolean byOOB, boolean needMBR){
            DLog.s(TAG, "onRegistrationStatusChanged", status + "/" + result + "/" + tv);

            // A null TV is dropped before anything else runs, so its map entry stays and the
            // finish listener is not called for it.
            if (tv == null) {
                return;
            }

            switch (status) {
            case RegisterAction.REGISTER_DEVINFO_EXCHANGED :
                if ( result == RegisterAction.REGISTER_SUCCESS ) {
                    Intent intent = new Intent("com.samsung.android.beaconmanager.tvmanager.TV_REGISTER_COMPLETE");
                    intent.putExtra("BLE_MAC", tv.getBleMac());
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    // For out-of-band registration no screen opens here; that choice is made in
                    // the REGISTER_FINISHED branch instead.
                    if ( !byOOB) {
                    	// Checks run in order: ControlTV first, then the IR remote controller, and
                    	// the not-supported dialog only when neither is available or IR is absent.
                    	if(FeatureUtil.isSupportIr( mContext )){
                            if(FeatureUtil.isControlTVSupported (mContext) ){
                                Util.showControlTV( mContext, tv.getBtMac(), tv.getModelName(), false );
                            }else if(FeatureUtil.isQCSupport (mContext) ){
                                Util.showIRRemoteController( mContext, byOOB );
                            }else{
                                showNotsupportIRDialog( "register", null );
                            }
                    	} else {
                            DLog.d("TvRegisterControl", "REGISTER_DEVINFO_EXCHANGED", "NotsupportIRDialog");
                            showNotsupportIRDialog( "register", null );
                    	}
                    }
                }
                break;
            case RegisterAction.REGISTER_FINISHED :

                // An unknown MAC is only logged; the rest of the finish handling below still runs
                // for that TV.
                if ( mRegisterActions.containsKey(tv.getBtMac())) {
                    RegisterAction regAction = mRegisterActions.get(tv.getBtMac());
                    regAction.terminate();
                    mRegisterActions.remove(tv.getBtMac());
                }
                else {
                    DLog.e("TvRegisterControl", "onRegistrationStatusChanged",
                            "Something wrong");
                }

                // The progress notification closes only once no registration remains, so
                // concurrent registrations keep it visible.
                if ( mRegisterActions.size() == 0){
                    BeaconNotification.getInstance(mContext).notiClose(R.id.noti_register);

                }

                // The extra data from the action is stored as the remote-control key, then success
                // is broadcast with the register flag set.
                if ( result == RegisterAction.REGISTER_SUCCESS ){
                    saveRegisteredTv(tv, extData );
                    Broadcast_RegisterTvCompleted( mContext, true, true, tv.getBtMac(), tv.getWifiMac() );
                }

                // Out-of-band finish: needMBR overrides the feature checks and always shows the
                // tv_remocon variant.
                if (byOOB) {
                    if (needMBR) {
                        showNotsupportIRDialog("tv_remocon", null);
                    } else {
                        if (FeatureUtil.isSupportIr(mContext)) {
                            if (FeatureUtil.isControlTVSupported(mContext)) {
                                final Tv tmpTv = tv;
                                CommonDialogParcelable cdp = new CommonDialogParcelable();
                                cdp.setCallback(new CommonDialogParcelable.ICommonDialogCallback() {

                                    @Override
                                    public void runPositiveEvent() {
                                        // The controltv dialog carrying this callback is shown
                                        // only on success, so the last argument is true whenever
                                        // the button runs.
                                        Util.showControlTV(mContext, tmpTv.getBtMac(), tmpTv.getModelName(), result == RegisterAction.REGISTER_SUCCESS);
                                    }

                                    @Override
                                    public void runNegativeEvent() {
                                    }
                                });
                                if (result == RegisterAction.REGISTER_SUCCESS) {
                                    showNotsupportIRDialog("controltv", cdp);
                                } else {
                                    showNotsupportIRDialog("tv_remocon", null);
                                }
                            } else if (FeatureUtil.isQCSupport(mContext)) {
                                // With the IR remote controller, the controltv dialog is shown
                                // whatever the result, and its positive button opens that
                                // controller.
                                CommonDialogParcelable cdp = new CommonDialogParcelable();
                                cdp.setCallback(new CommonDialogParcelable.ICommonDialogCallback() {

                                    @Override
                                    public void runPositiveEvent() {
                                        Util.showIRRemoteController(mContext, false);
                                    }

                                    @Override
                                    public void runNegativeEvent() {
                                    }
                                });
                                showNotsupportIRDialog("controltv", cdp);
                            } else {
                                showNotsupportIRDialog("tv_remocon", null);
                            }
                        } else if (FeatureUtil.isControlTVSupported(mContext)) {
                            // Without IR, ControlTV is offered only when the TV reports service
                            // flag 128; otherwise the tv_remocon variant is shown and an error is
                            // logged.
                            if (tv.isSupportedService(128)) {
                                final Tv tmpTv = tv;
                                CommonDialogParcelable cdp = new CommonDialogParcelable();
                                cdp.setCallback(new CommonDialogParcelable.ICommonDialogCallback() {

                                    @Override
                                    public void runPositiveEvent() {
                                        Util.showControlTV(mContext, tmpTv.getBtMac(), tmpTv.getModelName(), result == RegisterAction.REGISTER_SUCCESS);
                                    }

                                    @Override
                                    public void runNegativeEvent() {
                                    }
                                });
                                if (result == RegisterAction.REGISTER_SUCCESS) {
                                    showNotsupportIRDialog("controltv", cdp);
                                } else {
                                    showNotsupportIRDialog("tv_remocon", null);
                                }
                            } else {
                                DLog.e(TAG, "REGISTER_FINISHED", "OOB do not support IR and BT");
                                showNotsupportIRDialog("tv_remocon", null);
                            }
                        } else {
                            DLog.e(TAG, "REGISTER_FINISHED", "OOB do not support IR and BT");
                            showNotsupportIRDialog("tv_remocon", null);
                        }
                    }
                } else {
                    // In-band finish, success or not: the IR remote controller is removed only
                    // when no other registration remains, while the ControlTV entry for this TV is
                    // removed each time.
                    if (FeatureUtil.isSupportIr(mContext)) {
                        if (mRegisterActions.size() == 0) {
                            Util.removeIRRemoteController(mContext, true);
                        }
                        if (FeatureUtil.isControlTVSupported(mContext)) {
                            Util.removeControlTV(mContext, tv.getBtMac());
                        }
                    }
                }
                // On failure the row is deleted by BLE MAC even if it was never saved. The failure
                // dialog appears only for in-band registration, after a 500 ms pause on the
                // callback's thread.
                if ( result != RegisterAction.REGISTER_SUCCESS) {
                    Broadcast_RegisterTvCompleted(mContext, true, false, tv.getBtMac(), tv.getWifiMac());
                    mRegisteredTvDbHelper.delete(tv.getBleMac());

                    if ( !byOOB) {
                        try {
                            Thread.sleep(500);
                        } catch(Exception e){
                            DLog.e(TAG, "onRegistrationStatusChanged", "Exception:" + e);
                        }                        showRegisterFailDialog(tv,result);
                    }
                }
                DLog.i(TAG, "onRegistrationStatusChanged", "size: " + mRegisterActions.size()
                        + "/" + mRegisteredTvDbHelper.getRegisteredTvCount());

                // This checks the map size rather than this TV, so an unknown TV that finishes
                // while the map is empty also triggers the listener.
                if ( mRegisterActions.size() == 0 ){
                    if(mScanFinishListener!=null){
                        mScanFinishListener.onFinished(true);
                    }
                }

                break;
            }
        }
    };

    /**
     * The database helper is built from the given context before anything reads from it.
     */
    public RegisterControl(Context ctx) {

        mContext = ctx;
        if (mRegisteredTvDbHelper == null) {
            mRegisteredTvDbHelper = new RegisteredTvDBHelper(ctx);
        }
        DLog.i(TAG, "RegisterControl ", "DB size :" + mRegisteredTvDbHelper.getRegisteredTvCount()); // $NON-NLS-1$

    }

    /**
     * Terminates every stored action, including any started by other instances, because the map is
     * static. It then closes the notification and sets mContext to null.
     */
    public void terminate() {
        DLog.i(TAG, "terminate", ""); //$NON-NLS-1$

        if ( (mRegisterActions != null) && (mRegisterActions.size() > 0)) {
            Iterator<RegisterAction> iterator = mRegisterActions.values().iterator();

            while (iterator.hasNext()) {
                RegisterAction entry = iterator.next();

                entry.terminate();
            }
            mRegisterActions.clear();
            // After this the shared map is a fresh empty one, so a later registration or a late
            // finish callback still finds it.
            mRegisterActions = new HashMap<String, RegisterAction>();
        }

        BeaconNotification.getInstance(mContext).notiClose(R.id.noti_register);
        mContext = null;
    }


    /**
     * A false result from insert is logged as an existing row; no error is raised and nothing else
     * changes.
     */
    public void saveRegisteredTv( String modelName, String btMac, String bleMac, String p2pMac,
                                 String wifiMac,
                                 String ethMac, String apSsid, String abBssid, int allowedService,
                                 String remoteConKey ){

        boolean result = mRegisteredTvDbHelper.insert(modelName, btMac, bleMac, p2pMac, wifiMac,
                ethMac, apSsid, abBssid, allowedService, remoteConKey);
        if ( result == false ){
            DLog.i(TAG, "saveRegisteredTv", "data already is in DB  " + modelName + "   bleMac: " + bleMac);
        }
        else{
            DLog.i(TAG, "saveRegisteredTv ", " DB size :" + mRegisteredTvDbHelper.getRegisteredTvCount()); // $NON-NLS-1$
        }
    }

    /**
     * Copies every field of the TV, including its supported-service mask, into the row, together
     * with the given remote-control key.
     */
    public void saveRegisteredTv( Tv tv, String remoteConKey ){
        saveRegisteredTv ( tv.getModelName(), tv.getBtMac(), tv.getBleMac(), tv.getP2pMac(), tv.getWifiMac(),
                tv.getEthMac(), tv.getApSsid(), tv.getApBssid(), tv.getSupportedService(), remoteConKey);
    }


    /**
     * Returns true when any row matches the BLE MAC, and false when the cursor is null or empty.
     * As a side effect, it rewrites the stored name when a non-empty model name differs from it.
     */
    public boolean isRegisteredTv( String bleMac, String modelName ){
        DLog.i(TAG, "isRegisteredTv ", ""); //$NON-NLS-1$

        boolean bIsRegisteredTv = false;

        Cursor cur = mRegisteredTvDbHelper.searchbyBleMac( bleMac );
        if( cur != null ){
            if (cur.getCount() > 0){
                if (modelName != null && modelName.length() > 0) {
                    // Only the first matching row is compared and updated.
                    cur.moveToFirst();
                    // stored model name differs from the current one
                    if (!modelName.equals(cur.getString(cur.getColumnIndex("name")))) {
                        updateRegisteredTvDB(bleMac, modelName);
                    }
                }
                bIsRegisteredTv = true;
            }
            cur.close();
        }
        return bIsRegisteredTv;
    }


    public boolean isRegisteredTv( Tv tv ){
        return isRegisteredTv( tv.getBleMac(), tv.getModelName() );
    }

    /**
     * update returns how many rows changed; zero is silent, and only a positive count is logged.
     */
    public void updateRegisteredTvDB( String bleMac, String modelName ){
        DLog.i(TAG, "updateRegisteredTvDB ", ""); //$NON-NLS-1$

        int count = mRegisteredTvDbHelper.update(bleMac, modelName );

        if( count > 0 ){
            DLog.i(TAG, "updateRegisteredTvDB ", "update the Model name to "+modelName); //$NON-NLS-1$
        }
    }

    public void setFinishListener(RegisterService.IFinishListener listener){
        mScanFinishListener = listener;
    }

    /**
     * Synchronized on this instance. A second request for a Bluetooth MAC that is already running
     * is ignored and only logged. If the exchange fails to start, nothing is stored and the
     * failure dialog shows REGISTER_FAIL.
     */
    public synchronized void doRegisterTvAction(Tv device, boolean needBtDisable, boolean isOOB, boolean needMBR) {
        if (!mRegisterActions.containsKey(device.getBtMac())) {
            DLog.i(TAG, "DoRegisterTvAction ", "TV register Action Start -- "); //$NON-NLS-1$

            RegisterAction regAction = new RegisterAction(mContext, mlistener);

            boolean result = regAction.exchangeRegisterInfo( device, needBtDisable, isOOB, needMBR );

            if( result == true ){
                mRegisterActions.put(device.getBtMac(), regAction);
                BeaconNotification.getInstance(mContext).notiShow(R.id.noti_register,
                    mContext.getString(R.string.register_noti_title),
                    R.drawable.stat_fota );
            }else{
                showRegisterFailDialog( device, RegisterAction.REGISTER_FAIL );
            }
        } else {
            DLog.i(TAG, "DoRegisterTvAction ", "device already contained"); //$NON-NLS-1$

        }

    }


    /**
     * The state string picks one boolean extra for the dialog; an unknown state starts it with no
     * flag. The callback parcel is attached only for controltv. SINGLE_TOP lets a dialog activity
     * already on top receive the intent instead of stacking a new one.
     */
    private void showNotsupportIRDialog( String state, CommonDialogParcelable cdp ) {
        try {
            Intent it = new Intent( mContext, CommonDialogActivity.class );
            it.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            it.putExtra( "Dialogview", NotSupportIRDialog.class.getName() );
            if ( "tv_remocon".equals( state )) {
                it.putExtra( "tv_remocon", true );
            }else if ( "controltv".equals( state )) {
                it.putExtra( "controltv", true );
                if (cdp != null) {
                    it.putExtra("Parcelable", cdp);
                }
            }else if ( "register".equals( state )) {
                it.putExtra( "register", true );
            }
            mContext.startActivity( it );
        } catch ( ActivityNotFoundException e ) {
            DLog.w(TAG, "NotSupportIRDialog", "ActivityNotFoundException", e);
        }
    }

    /**
     * The whole TV object and the numeric reason go to the dialog as extras under EXTRA_DEVICE and
     * EXTRA_FAIL_REASON.
     */
    private void showRegisterFailDialog( Tv tv, int reason ) {
        DLog.s(TAG, "showRegisterFailDialog: ", "tv:" + tv.getModelName() );
        try {
            Intent intent = new Intent(mContext, CommonDialogActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra("Dialogview", RegisterFailDialog.class.getName());
            intent.putExtra(EXTRA_DEVICE, tv);
            intent.putExtra(EXTRA_FAIL_REASON, reason);
            mContext.startActivity(intent);
        } catch ( ActivityNotFoundException e ) {
            DLog.w(TAG, "showRegisterFailDialog", "ActivityNotFoundException", e);
        }
    }


    /**
     * True while at least one registration from any instance is in the static map.
     */
    public boolean isRegisterProgressing(){
        boolean progressing = false;
        if (mRegisterActions != null) {
            DLog.i(TAG, "isRegisterProgressing", "progressing device:" + mRegisterActions.size());
            if (mRegisterActions.size() > 0) {
                progressing = true;
            }
        }
        return progressing;
    }

    /**
     * While registrations run, disabling is deferred by flagging the matching action; if the
     * address is not in a non-empty map, nothing happens at all. With no registrations, the
     * adapter is disabled at once.
     */
    public static void disableBT(String addr){
        if ((mRegisterActions != null) && (mRegisterActions.size() > 0)) {
            if (mRegisterActions.containsKey(addr)) {
                DLog.i(TAG, "disableBT ", "not finished yet. set disable flag");

                mRegisterActions.get(addr).setDisableBT(true);
            }
        } else {
            DLog.i(TAG, "disableBT ", "disable");

            BluetoothAdapter.getDefaultAdapter().disable();
        }
    }
    /**
     * A null context sends nothing. The broadcast reaches only receivers holding the setup
     * permission, and ALARM_ACTIVE is always false.
     */
    public static void Broadcast_RegisterTvCompleted( Context context,
                                                     boolean isRegisterAction,
                                                     boolean isSuccess,
                                                     String btMac,
                                                     String wifiMac) {
    	
        if(context!=null) {
            DLog.i(TAG, "Broadcast_RegisterTvCompleted", "action : "+isRegisterAction +"is Success : "+isSuccess);
            Intent intent = new Intent( "com.samsung.android.easysetup.broadcast.REGISTER_TV_COMPLETED" );
            intent.putExtra("REGISTER", isRegisterAction);
            intent.putExtra("isSuccess", isSuccess);
            intent.putExtra("btMac", btMac );
            intent.putExtra("WIFI_MAC", wifiMac );
            intent.putExtra("ALARM_ACTIVE", false );
            context.sendBroadcast(intent, "com.samsung.android.easysetup.permission.SETUP");
        }
    }

    /**
     * Shows a Toast, so it has to run on a thread with a Looper, such as the main thread it would
     * normally be posted to.
     */
    public static class RunnableInsertTv implements Runnable {

        Context mContext = null;
        String modelName;
        String btMac;

        public RunnableInsertTv( Context _context, String _modelName, String _btMac ){
            mContext = _context;
            modelName = _modelName;
            btMac = _btMac;
        }

        @Override
        public void run() {

            // The logging broadcast goes out before the toast. The message falls back to the
            // Bluetooth MAC when no model name is known.
            Util.sendBroadCastforLogging( mContext, "TVRG", "Register TV" );
            if ( modelName != null ) {
                Toast.makeText( mContext, mContext.getString( R.string.finish_register, modelName ), android.widget.Toast.LENGTH_SHORT ).show();
            } else {
                Toast.makeText( mContext, mContext.getString( R.string.finish_register, btMac ), android.widget.Toast.LENGTH_SHORT ).show();
            }
        }
    }
}
