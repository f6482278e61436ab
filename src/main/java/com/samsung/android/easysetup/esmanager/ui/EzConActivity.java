/*
 * Shows a dialog that offers to share this phone's current Wi-Fi profile and/or account sign-in
 * with a TV or speaker known by its Bluetooth MAC, then carries out that transfer over an RFCOMM
 * link. Launch data comes from the intent extras or the saved bundle and is kept in the mustSave_
 * fields. The checkboxes decide whether Setup is enabled. Setup turns Bluetooth on if needed,
 * connects, asks for device info, and then sends one or two MobileInfoRequest messages built on
 * SideWorkingQueue, whose responses come back through OnMessage. Account credentials arrive
 * through asynchronous helper callbacks, so worker threads block on syncForSA until a callback
 * signals, and finishTransferProcess tears everything down.
 */
package com.samsung.android.easysetup.esmanager.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.easysetup.App;
import com.samsung.android.easysetup.CommonDialogActivity;
import com.samsung.android.easysetup.R;
import com.samsung.android.easysetup.esmanager.control.EzConnectionManagerCore;
import com.samsung.android.easysetup.esmanager.message.BaseMessage;
import com.samsung.android.easysetup.esmanager.message.BaseRequest;
import com.samsung.android.easysetup.esmanager.message.MobileInfoRequest;
import com.samsung.android.easysetup.esmanager.message.MobileInfoResponse;
import com.samsung.android.easysetup.esmanager.message.SamsungAccountRequest;
import com.samsung.android.easysetup.esmanager.message.SamsungAccountResponse;
import com.samsung.android.easysetup.esmanager.message.TVInfoRequest;
import com.samsung.android.easysetup.esmanager.message.TVInfoResponse;
import com.samsung.android.easysetup.esmanager.message.WifiConfigRequest;
import com.samsung.android.easysetup.esmanager.message.WifiConfigResponse;
import com.samsung.android.easysetup.esmanager.util.BTUtils;
import com.samsung.android.easysetup.esmanager.util.SideWorkingQueue;
import com.samsung.android.easysetup.esmanager.util.Sync;
import com.samsung.android.easysetup.esmanager.util.WifiUtils;
import com.samsung.android.easysetup.helper.SamsungAccountHelper;
import com.samsung.android.easysetup.tvmanager.register.RegisterControl;
import com.samsung.android.easysetup.utils.BeaconNotification;
import com.samsung.android.easysetup.utils.DLog;
import com.samsung.android.easysetup.utils.FeatureUtil;
import com.samsung.android.easysetup.utils.GetMarketVersionThread;
import com.samsung.android.easysetup.utils.Util;
import com.sec.android.app.CscFeature;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class EzConActivity extends CommonDialogActivity implements EzConnectionManagerCore.ConnectionManagerCallback,
																	   BaseMessage.MessageCallback,
																	   SamsungAccountHelper.SamsungAccountCallback,
																	   WifiUtils.WifiUtilsCallback {
	private static final String TAG = "EzConActivity";
	/**
	 * Request code passed to the Wi-Fi picker from the Wi-Fi checkbox listener and matched again
	 * in onActivityResult.
	 */
	private static final int WIFI_SELECT_RESULT = 999;
	
	// easysetup result type
	private enum EASY_SETUP_RESULT_TYPE {START, DONE, CANCEL}
	
	// Samsung Account status
	private enum SA_STATUS {NONE, SERVICE_CONNECTING, SERVICE_READY, AUTH_STARTED, AUTH_FAILED, AUTH_SUCESSED}
	
	/**
	 * Snapshots of the two checkbox states, taken in startConnect and again in onSetup; worker
	 * runnables and responseMobileInfoResponse read these copies rather than the live checkboxes.
	 */
	private boolean isTransferWifiInfo = false;
	private boolean isTransferSaInfo = false;

	// 동시에 진행되면 안되기 때문에 동기화를 위한 mutex 클래스.
	private Sync syncForSA = new Sync(); 
	/**
	 * Each account stage (access token, then auth code) may be retried this many times before the
	 * whole account attempt is marked AUTH_FAILED.
	 */
	private final static int MAX_SA_RETRY = 1;
  /**
   * Values for notiStatus; SETUP_START also stops a non-forced TV stop broadcast from closing the
   * activity.
   */
  private final static int SETUP_NONE = 0;
  private final static int SETUP_START = 1;
  private final static int SETUP_CANCEL = 2;
	
	/**
	 * Shared by the access-token and auth-code stages; each success or final failure resets it to
	 * 0, so each stage starts with a fresh retry budget.
	 */
	private int saRetryCount = 0;

	/**
	 * Only onSamsungAccountReady moves this to SERVICE_READY, and requestSamsungAccountAuth will
	 * only start authentication from that state.
	 */
	private SA_STATUS saStatus = SA_STATUS.NONE;
	
	/**
	 * Each mustSave_ field is written to the bundle in onSaveInstanceState and read back in
	 * restoreValue, so the dialog survives re-creation; key names must stay identical in both
	 * places.
	 */
	private String mustSave_DUID      = "";
	private String mustSave_MODEL     = "";
	private String mustSave_TYPE      = "";
	private String mustSave_SIZE      = "";
	private String mustSave_WIFI_MAC  = "";
	private String mustSave_P2P_MAC   = "";
	private String mustSave_WIFI_IP   = "";
	private String mustSave_user_id    = "";
	private String mustSave_login_id   = "";
	private String mustSave_BT_MAC	= "";
	/**
	 * PIN handed to the connection manager before the RFCOMM connect, unlike mustSave_ID_CODE,
	 * which is only shown on screen.
	 */
	private String mustSave_PIN = "";
	private String mustSave_MODEL_NAME ="";
	private boolean mustSave_IS_OLD_DEVICE = false;
	private boolean mustSave_NEED_SAMSUNG_ACCOUNT = false;
	private boolean mustSave_SKIP_WIFI_SETUP = false;
	/**
	 * Set when startConnect found Bluetooth off and turned it on, so the DONE handling can turn it
	 * off again afterwards.
	 */
	private boolean mustSave_NEED_BT_DISABLE = false;
	private boolean mustSave_NEED_MBR = false;
	/**
	 * True once the user interacts with the dialog or the launch came from a notification; it
	 * suppresses the "requested" log and keeps a non-forced TV stop broadcast from closing the
	 * dialog.
	 */
	private boolean mustSave_STARTED_BY_USER = false;
	
	private int mustSave_DEVICE_TYPE;
	private String mustSave_ID_CODE = null;
	
	/**
	 * Device type codes read from the DEVICE_TYPE extra; any value other than DEV_TYPE_AV is
	 * stored as DEV_TYPE_TV.
	 */
	private final static int DEV_TYPE_TV = 1;
	private final static int DEV_TYPE_AV = 3;
	
	private BroadcastReceiver mReceiver;
	private BroadcastReceiver mOOBStopReceiver;
	private IntentFilter mFilter;
	
	private CheckBox checkBoxSA = null;
	private CheckBox checkBoxWifi = null;
	private LinearLayout checkBoxSALayout = null;
	private LinearLayout checkBoxWifiLayout = null;
	private TextView wifiSummary = null;
	private TextView saSummary = null;
	
	private AlertDialog mDialog;
	private Context mContext;
	private WifiUtils mWifiUtils;
	private int notiStatus; // 0: None, 1: Connecting , 2: Canceling

	/**
	 * SSID of a configuration that had no BSSID; while non-null, onScanResult looks for its BSSID
	 * in scan results.
	 */
	private String ssidForScan = null;

	/**
	 * Set in init from a CscFeature security policy value; it picks the broadcast-driven Bluetooth
	 * wait in startConnect instead of polling.
	 */
	private boolean chinaModel;
	private BroadcastReceiver mReceiverForChina;
	private IntentFilter mFilterForChina;
	/**
	 * Tracks whether mReceiverForChina is registered, so startConnect registers it once and
	 * onDestroy unregisters it only if it was.
	 */
	private boolean chinaReceiver = false;

	/**
	 * Cleared only when the market version check reports failure; while true, a successful speaker
	 * setup offers the install dialog.
	 */
	private boolean marketExist = true;
	private String multiRoomAppPackageName;
	private String marketAppNameforSpeaker = null;
  
  /**
   * Single request object reused across attempts; the access-token and auth-code callbacks fill
   * it, and tryToMakeSamsungAccount returns it only after authentication succeeded.
   */
  private SamsungAccountRequest samsungAccountRequest = new SamsungAccountRequest();
	private SamsungAccountHelper samsungAccountHelper = null;

	/**
	 * Result of the transfer, stored before closeConnectionAndNotifyToBeaconMgr so the DONE report
	 * carries it.
	 */
	private boolean final_result = false;
	private boolean bCancelbyUser = false;
	@Override
	protected void onCreate(Bundle savedInstanceState){
		// Order matters: saved values are restored first and intent extras may then overwrite
		// them; init must create mWifiUtils and the account helper before the view and checkbox
		// methods use them; verifySetupReady needs mDialog from showDialogLayout.
		super.onCreate(savedInstanceState);
		
		mContext = this;
		restoreValue(savedInstanceState);
		getIntentValue();
		init();
		
		RegisterReceiver();

		View view = setCustomView();
		showDialogLayout(view);
		showWifiProfileCheckBox();
		
		checkSamsungAccountCheckBox();
		verifySetupReady();
		
		setWindow();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		DLog.d(TAG, "onActivityResult", "requestCode : " + requestCode);
		
		// The access-token and auth-code results are simply forwarded to the helper, which reports
		// back through the onResultFor callbacks.
		switch(requestCode) {
		case WIFI_SELECT_RESULT:
			if (!mWifiUtils.isConnected()) {
			}
			break;
		case SamsungAccountHelper.REQUEST_ACCESS_TOKEN :
		case SamsungAccountHelper.REQUEST_AUTH_CODE :
			if(samsungAccountHelper != null){
				samsungAccountHelper.onActivityResult(requestCode, resultCode, data);
			}
			break;
		case SamsungAccountHelper.REQUEST_SIGN_IN :
			// Either way the account checkbox is rebuilt, so a sign-in that succeeded shows the
			// account name and one that failed leaves the box unchecked.
			if(resultCode == Activity.RESULT_OK){
				DLog.d(TAG, "onActivityResult", "Req OK");
        		checkSamsungAccountCheckBox();
			} else {
				DLog.s(TAG, "onActivityResult", "Req fail: " + resultCode);
        		checkSamsungAccountCheckBox();
			}
			if(samsungAccountHelper != null){
				samsungAccountHelper.onActivityResult(requestCode, resultCode, data);
			}
			break;
		}
	}

	/**
	 * Back sends the user to the home screen without finishing, so the pending setup dialog stays
	 * alive in the background.
	 */
	public void onBackPressed(){
    lauchHome();
	}
	  
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Keys here must match restoreValue exactly; note that the user and login ids use the keys
    // mustSave_USERID and mustSave_LOGINID rather than their field names.
    outState.putString("mustSave_DUID", mustSave_DUID);
    outState.putString("mustSave_MODEL", mustSave_MODEL);
    outState.putString("mustSave_TYPE", mustSave_TYPE);
    outState.putString("mustSave_SIZE", mustSave_SIZE);
    outState.putString("mustSave_WIFI_MAC", mustSave_WIFI_MAC);
    outState.putString("mustSave_P2P_MAC", mustSave_P2P_MAC);
    outState.putString("mustSave_WIFI_IP", mustSave_WIFI_IP);
    outState.putString("mustSave_USERID", mustSave_user_id);
    outState.putString("mustSave_LOGINID", mustSave_login_id);
    outState.putString("mustSave_BT_MAC", mustSave_BT_MAC);
    outState.putString("mustSave_PIN", mustSave_PIN);
    outState.putBoolean("mustSave_NEED_BT_DISABLE", mustSave_NEED_BT_DISABLE);
    outState.putBoolean("mustSave_NEED_SAMSUNG_ACCOUNT", mustSave_NEED_SAMSUNG_ACCOUNT);
    outState.putBoolean("mustSave_SKIP_WIFI_SETUP", mustSave_SKIP_WIFI_SETUP);
    outState.putString("mustSave_MODEL_NAME", mustSave_MODEL_NAME);
    outState.putInt("mustSave_DEVICE_TYPE", mustSave_DEVICE_TYPE);

    outState.putString("mustSave_ID_CODE", mustSave_ID_CODE);
    outState.putBoolean("mustSave_IS_OLD_DEVICE", mustSave_IS_OLD_DEVICE);
    outState.putBoolean("mustSave_STARTED_BY_USER", mustSave_STARTED_BY_USER);
    outState.putBoolean("mustSave_NEED_MBR", mustSave_NEED_MBR);
    super.onSaveInstanceState(outState);
  }
  
  private void showSamsungAccountCheckBox(boolean needSA, boolean isSAChecked){
    // When an account is needed, the row is shown and enabled and the summary shows the account
    // name only if canDisplaySAName finds one; otherwise the box is forced unchecked, hidden and
    // disabled so verifySetupReady and startConnect see it as off.
    if (needSA) {
      checkBoxSA.setChecked(isSAChecked);
      checkBoxSA.setEnabled(true);
      checkBoxSA.setVisibility(View.VISIBLE);
      checkBoxSALayout.setVisibility(View.VISIBLE);
      if(canDisplaySAName() != null){
        saSummary.setVisibility(View.VISIBLE);
        saSummary.setText(SamsungAccountHelper.getSaAccount());
      }else{
        saSummary.setVisibility(View.GONE);
      }

    } else {
      checkBoxSA.setChecked(false);
      checkBoxSA.setVisibility(View.GONE);
      checkBoxSALayout.setVisibility(View.GONE);
      
      checkBoxSA.setEnabled(false);
    }
  }
  
	private String canDisplaySAName(){
		// Returns the account name only when the device has an account and the helper reports a
		// non-null name, otherwise null; callers use null to mean no signed-in account to show.
		return SamsungAccountHelper.hasAccount(this) && SamsungAccountHelper.getSaAccount()!=null 
    		? SamsungAccountHelper.getSaAccount() : null;
	}
	
  // shows the Samsung account option when the device asks for it
  private void checkSamsungAccountCheckBox(){
    // The row is shown whenever the device asked for account info; it is pre-checked only when an
    // account name can be shown, so without a signed-in account the user must tick it, which
    // starts a login.
    boolean needSA = false;
    boolean isSAChecked = false;
    if (mustSave_NEED_SAMSUNG_ACCOUNT) {
      needSA = true;
      if (canDisplaySAName() != null) {
        isSAChecked = true;
      }else{
        DLog.d(TAG, "checkSamsungAccountCheckBox", "can not Display SA Name");
        needSA = true;
      }
    }
    showSamsungAccountCheckBox(needSA, isSAChecked);
  }

	@Override
	protected void onResume(){
		super.onResume();
		
		// Refreshing here picks up a Wi-Fi network chosen in the picker opened by the Wi-Fi
		// checkbox, and re-evaluates the Setup button.
		showWifiProfileCheckBox();
		verifySetupReady();
	}
  
	@Override
	protected void onDestroy(){
		DLog.e(TAG, "onDestroy ", "");
		// The progress notification is closed both before and after teardown, since the close path
		// can run code that shows it again is not ruled out.
		BeaconNotification.getInstance(mContext).notiClose(R.id.noti_ezsetup);
		
		// Only logs; it receives whether the user cancelled the dialog.
		onCloseEzConActivity(mustSave_BT_MAC, bCancelbyUser);
		
		// If the link is still open when the activity goes away, it is closed and the result is
		// reported here, as no response will arrive any more.
		if (EzConnectionManagerCore.getInstance().isRFCommRunning()) {
			DLog.e(TAG, "onDestroy ", "closing....");
			closeConnectionAndNotifyToBeaconMgr();
		}
		
		mContext.unregisterReceiver(mReceiver);
		mContext.unregisterReceiver(mOOBStopReceiver);

		if (chinaReceiver) {
			mContext.unregisterReceiver(mReceiverForChina);
			DLog.i(TAG, "onDestroy ", "unregister China Receiver");
		}
		
		samsungAccountHelper.end();
		mWifiUtils.setWifiUtilsCallback(null);
		BeaconNotification.getInstance(mContext).notiClose(R.id.noti_ezsetup);
		// Wakes a worker thread that may be waiting in tryToMakeSamsungAccount, so it can resume
		// after the activity is gone.
		syncForSA.signal();
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newconfig){
		super.onConfigurationChanged(newconfig);
	}
	
	private void setWindow() {
		// set animation
		Util.activityEffect(mContext);
		
		final ActionBar actionBar = this.getActionBar();
		if(actionBar != null)
			actionBar.setDisplayShowHomeEnabled(false); // remove the app icon on Action bar
	}
	
	private View setCustomView() {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a throwaway parent only so layout params are resolved; attachToRoot is
		// false because the view goes into the AlertDialog.
		View view = layoutInflater.inflate(R.layout.activity_ez_con, new LinearLayout(this), false);
		
		checkBoxWifi = (CheckBox) view.findViewById(R.id.chk_wifi);
		checkBoxWifiLayout = (LinearLayout) view.findViewById(R.id.chk_wifi_layout);
		checkBoxSA = (CheckBox) view.findViewById(R.id.chk_sa);
		checkBoxSALayout = (LinearLayout) view.findViewById(R.id.chk_sa_layout);
		wifiSummary = (TextView) view.findViewById(R.id.chk_wifi_summary);
		saSummary = (TextView) view.findViewById(R.id.chk_sa_summary);
		
		// A missing or empty ID code, or "0000", hides the PIN label instead of showing it.
		if (mustSave_ID_CODE!=null && mustSave_ID_CODE.length()>0 &&!mustSave_ID_CODE.equals("0000")) {
			TextView idcode = (TextView) view.findViewById(R.id.pin);
			idcode.setText("PIN:"+mustSave_ID_CODE);
		} else {
			TextView idcode = (TextView) view.findViewById(R.id.pin);
			idcode.setVisibility(View.GONE);
		}
		
		// The icon switches between the TV and speaker images; any other type keeps the layout
		// default and is only logged.
		if (mustSave_DEVICE_TYPE == DEV_TYPE_TV) {
			ImageView devType = (ImageView) view.findViewById(R.id.tv_icon);
			devType.setImageResource(R.drawable.im_easy_setup);
		}else if(mustSave_DEVICE_TYPE == DEV_TYPE_AV){
			ImageView devType = (ImageView) view.findViewById(R.id.tv_icon);
			devType.setImageResource(R.drawable.im_easy_setup_speaker);
		}else{
			DLog.e(TAG, "onCreate", "Device type is wrong");
		}
		
		checkBoxSA.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				// Ticking the box without a signed-in account starts a login; if the login request
				// cannot be made, the box is rebuilt, which leaves it unchecked. A login that can
				// start continues in onActivityResult with REQUEST_SIGN_IN.
				if (isChecked && canDisplaySAName()==null) {
					if(samsungAccountHelper.requestSALogin()==false){
            			checkSamsungAccountCheckBox();
					}
				}

				verifySetupReady();
			}
		});

		// Clicking the whole row toggles the box, which fires the listener above; it also marks
		// the setup as user-driven.
		checkBoxSALayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mustSave_STARTED_BY_USER = true;
				checkBoxSA.setChecked(!checkBoxSA.isChecked());
			}
		});
		
		checkBoxWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				if (isChecked) {
					// Ticking Wi-Fi while not connected opens the system picker; the box stays
					// ticked, and the next network broadcast or onResume corrects it from the real
					// connection state.
					if(!mWifiUtils.isConnected()){
							WifiUtils.openWifiSelectUi(EzConActivity.this, WIFI_SELECT_RESULT);
					}
				}
				
				verifySetupReady();
			}
		});
		
		checkBoxWifiLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mustSave_STARTED_BY_USER = true;
				checkBoxWifi.setChecked(!checkBoxWifi.isChecked());
			}
		});
    
    	// When this CscFeature flag is "TRUE", the account row label is replaced with an
    	// alternative brand string.
    	String cscResult = com.sec.android.app.CscFeature.getInstance().getString(
				"CscFeature_Common_ReplaceSecBrandAsGalaxy");
		if(cscResult != null && cscResult.equals("TRUE")) {
			DLog.i(TAG, "onCreate", "JPN set samsung to Galaxy");
			TextView checkSA = (TextView) view.findViewById(R.id.chk_sa_text);
			checkSA.setText(R.string.galaxy_account_profile);
		}
		
		if (FeatureUtil.isCHNDevice()) {
			TextView checkWifi = (TextView) view.findViewById(R.id.chk_wifi_text);
			checkWifi.setText(R.string.wifi_profile_chn);
		}
		
		TextView checkMessage = (TextView) view.findViewById(R.id.mesage);
		// The message names the target device using the model name from the intent.
		checkMessage.setText(getString(R.string.setup_desc, mustSave_MODEL_NAME));
		
		return view;
	}
	
	private void init(){
		// Both helpers report back to this activity; the account helper starts connecting at once,
		// and onSamsungAccountReady later marks it usable.
		mWifiUtils = new WifiUtils(this);
		mWifiUtils.setWifiUtilsCallback(this);

		samsungAccountHelper = new SamsungAccountHelper(this);
  		samsungAccountHelper.setSamsungAccountCallback(this);
  		samsungAccountHelper.start();
		
		EzConnectionManagerCore.getInstance().setConnectionManagerCallback(this);
		
		// Connection starts in the idle state; startConnect moves it to SETUP_START.
		notiStatus = SETUP_NONE;
		// This calls equals on the returned string, so the CscFeature lookup is expected to return
		// a non-null value.
		chinaModel = CscFeature.getInstance().getString(
				"CscFeature_Common_ConfigLocalSecurityPolicy").equals("ChinaNalSecurity");				
	}
	
	private void restoreValue(Bundle savedInstanceState) {
		// Runs only on re-creation; on a first launch the field defaults stay until getIntentValue
		// fills them.
		if(savedInstanceState != null){
			mustSave_DUID      = savedInstanceState.getString("mustSave_DUID");
			mustSave_MODEL     = savedInstanceState.getString("mustSave_MODEL");
			mustSave_TYPE      = savedInstanceState.getString("mustSave_TYPE");
			mustSave_SIZE      = savedInstanceState.getString("mustSave_SIZE");
			mustSave_WIFI_MAC  = savedInstanceState.getString("mustSave_WIFI_MAC");
			mustSave_P2P_MAC   = savedInstanceState.getString("mustSave_P2P_MAC");
			mustSave_WIFI_IP   = savedInstanceState.getString("mustSave_WIFI_IP");
			mustSave_user_id    = savedInstanceState.getString("mustSave_USERID");
			mustSave_login_id   = savedInstanceState.getString("mustSave_LOGINID");
			mustSave_BT_MAC	= savedInstanceState.getString("mustSave_BT_MAC");
			mustSave_PIN      = savedInstanceState.getString("mustSave_PIN");
			mustSave_NEED_BT_DISABLE  = savedInstanceState.getBoolean("mustSave_NEED_BT_DISABLE");
			mustSave_NEED_SAMSUNG_ACCOUNT = savedInstanceState.getBoolean("mustSave_NEED_SAMSUNG_ACCOUNT");
			mustSave_SKIP_WIFI_SETUP = savedInstanceState.getBoolean("mustSave_SKIP_WIFI_SETUP");
			mustSave_MODEL_NAME = savedInstanceState.getString("mustSave_MODEL_NAME");
			mustSave_DEVICE_TYPE = savedInstanceState.getInt("mustSave_DEVICE_TYPE");
			mustSave_ID_CODE = savedInstanceState.getString("mustSave_ID_CODE");
			
			mustSave_IS_OLD_DEVICE = savedInstanceState.getBoolean("mustSave_IS_OLD_DEVICE");
			mustSave_STARTED_BY_USER = savedInstanceState.getBoolean("mustSave_STARTED_BY_USER");
			mustSave_NEED_MBR = savedInstanceState.getBoolean("mustSave_NEED_MBR");
		}
	}

	private void getIntentValue(){
		Intent it = getIntent();
		if(it!= null){
			// Extras are read only when BT_MAC is present, and then they overwrite restored
			// values. Defaults: a missing DEVICE_TYPE (0) becomes TV, a missing NEED_WIFI_INFO
			// sets SKIP_WIFI_SETUP to true, and a missing IS_OLD_DEVICE means true, which selects
			// the combined single-request flow in onSetup.
			if(it.hasExtra("BT_MAC")){
				if(it.getIntExtra("DEVICE_TYPE",0) == DEV_TYPE_AV){
					mustSave_DEVICE_TYPE = DEV_TYPE_AV;
				} else {
					mustSave_DEVICE_TYPE = DEV_TYPE_TV;
				}

				mustSave_BT_MAC = it.getStringExtra("BT_MAC");
				DLog.s(TAG, "handleIntent", "onCreate: start connect to : " + mustSave_BT_MAC);
				mustSave_PIN = it.getStringExtra("PIN");
				mustSave_NEED_SAMSUNG_ACCOUNT= it.getBooleanExtra("NEED_SA_INFO", false);
				mustSave_SKIP_WIFI_SETUP = !(it.getBooleanExtra("NEED_WIFI_INFO", false));
				mustSave_ID_CODE = it.getStringExtra("ID_CODE");
				mustSave_IS_OLD_DEVICE= it.getBooleanExtra("IS_OLD_DEVICE", true);
			    mustSave_STARTED_BY_USER = it.getBooleanExtra("IS_NOTI", false);
				mustSave_MODEL_NAME = it.getStringExtra("MODEL_NAME");
				mustSave_NEED_MBR= it.getBooleanExtra("NEED_MBR", false);
				DLog.d(TAG, "getIntentValue", "BY_USER :" + mustSave_STARTED_BY_USER +", MBR : "+mustSave_NEED_MBR);
			}
		} 
	}
  
	private void RegisterReceiver() {
		// Only network state changes are registered here; the Bluetooth and security-cancel filter
		// is built and registered lazily in startConnect.
		mFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);

		mOOBStopReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("com.samsung.android.beaconmanager.tvmanager.TV_STOP_OOB".equals(action)) {
					String btMac = intent.getStringExtra("BT_MAC");
					boolean force_stop = intent.getBooleanExtra("IS_FORCE", false);
					// A forced stop always closes the dialog. Otherwise it closes only for the
					// same BT MAC, while setup has not started and the user has not interacted, so
					// a user who already engaged keeps the dialog.
					if (force_stop) {
						DLog.i(TAG, "RegisterReceiver", "finish: from TV force stop");
						finish();
					} else {
						if (btMac.equals(mustSave_BT_MAC) && notiStatus != SETUP_START && !mustSave_STARTED_BY_USER) {
							DLog.i(TAG, "RegisterReceiver", "finish: from TV");
							finish();
						}
					}
				}
			}
		};
    
		mReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent)	{
				String action = intent.getAction();
				// Only network state broadcasts matter, and only when Wi-Fi sharing is part of
				// this setup; the box is ticked only for a connected network with a shareable
				// configuration.
				if (!mustSave_SKIP_WIFI_SETUP) {// means it requires to check Wfi profile
					if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
						if (mWifiUtils.isConnected() && mWifiUtils.HasSharableConfig()) {
							checkBoxWifi.setChecked(true);
						
							 if(mWifiUtils.getWifiSsid() != null){
								 wifiSummary.setVisibility(View.VISIBLE);
								 wifiSummary.setText(mWifiUtils.getWifiSsid());
							 }else{
								 wifiSummary.setVisibility(View.GONE);
							 }
						} else {
							checkBoxWifi.setChecked(false);				
							if (FeatureUtil.isCHNDevice()) {
								wifiSummary.setText(R.string.select_profile_chn);
							} else {
								wifiSummary.setText(R.string.select_profile);
							}
						}
					}
				}
			}
		};
		
		mReceiverForChina = new BroadcastReceiver()	{
			public void onReceive(Context context, Intent intent)	{
				String action = intent.getAction();
				// Bluetooth turning on resumes startConnect, which now takes the connect branch; a
				// security-scan cancel broadcast means the user refused Bluetooth, so setup is
				// reported as cancelled and the activity closes.
				int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				
				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
					if (btState == BluetoothAdapter.STATE_ON) {
						DLog.d(TAG, "BluetoothAdapter.STATE_ON ", "");
						startConnect();
					}
				} else {
					if ("com.samsung.settings.CHINA_NAL_SECURITY_SCAN_CANCEL".equals(action) ||
					    "com.android.settings.CHINA_NAL_SECURITY_SCAN_CANCEL".equals(action))	{
						
            			sendresultToTvControlMgr(EASY_SETUP_RESULT_TYPE.CANCEL, false);
						DLog.i(TAG, "RegisterReceiver", "finish: China user does not want to turn on the BT");
						bCancelbyUser = true;
						finish();
					}
				}
			}
		};
		
		mContext.registerReceiver(mReceiver, mFilter);
		mContext.registerReceiver(mOOBStopReceiver, new IntentFilter("com.samsung.android.beaconmanager.tvmanager.TV_STOP_OOB"));
	}
	
	/**
	 * Receives the market version thread's result; the activity is held weakly so a late message
	 * after the activity is collected is dropped.
	 */
	private final marketHandler mHandler = new marketHandler(this);	
	private static class marketHandler extends Handler {
		
    	private final WeakReference<EzConActivity> mActivity;
    	public marketHandler(EzConActivity activity) {
    		mActivity = new WeakReference<EzConActivity>(activity);
    	}
    	
		@Override
		public void handleMessage(Message msg) {	
			EzConActivity activity = mActivity.get();
			if(activity != null){
				activity.handleMessage(msg);
			}
		}
	}
	
	/**
	 * Called on the main thread via marketHandler. On success, the app name falls back to a
	 * bundled string when the installed-label lookup found nothing; on failure, marketExist is
	 * cleared so the install dialog gets no INSTALL type.
	 */
	private void handleMessage(Message msg){
		switch(msg.what) {
		
		case GetMarketVersionThread.GET_TYPE_SUCCESS :
			DLog.i(TAG, "speakerDownloadCheck", "GET_TYPE_SUCCESS ");
			if(marketAppNameforSpeaker == null){
				marketAppNameforSpeaker = getString(R.string.vdaudio_app_name);
			}
			marketExist = true;
			break;
			
		case GetMarketVersionThread.GET_TYPE_FAILED :
			DLog.i(TAG, "speakerDownloadCheck", "GET_TYPE_FAILED ");
			marketExist = false;
			break;
			
		default :
			DLog.i(TAG, "speakerDownloadCheck", "default ");
			marketExist = true;
			break;
		}
	}
	
	private void startMarketCheckHandler(){
		DLog.i(TAG, "speakerDownloadCheck", "startMarketCheckHandler");
		
		// The package name depends on the device being a tablet; it is later used both to detect
		// the installed app and in the download dialog extras.
		if(FeatureUtil.isTablet(mContext)){
			multiRoomAppPackageName = "com.samsung.roomspeaker.tablet";
		}else{
			multiRoomAppPackageName = "com.samsung.roomspeaker";
		}
		Locale locale = getResources().getConfiguration().locale;
		try{
			// Looks up the label of the installed app, or one kept with uninstalled data; any
			// lookup failure just leaves the name null for handleMessage to fill in.
			marketAppNameforSpeaker  = getPackageManager().getApplicationLabel(getPackageManager().
					getApplicationInfo(multiRoomAppPackageName, PackageManager.GET_UNINSTALLED_PACKAGES)).toString();
			DLog.i(TAG, "startMarketCheckHandler", "already installed : " + marketAppNameforSpeaker);
			
		}catch(Exception e){
			marketAppNameforSpeaker = null;
			DLog.i(TAG, "startMarketCheckHandler", "App find exception");					
		}
		
		// The thread reports back through mHandler with GET_TYPE_SUCCESS or GET_TYPE_FAILED, using
		// the current UI language.
		GetMarketVersionThread thread = new GetMarketVersionThread(mHandler, multiRoomAppPackageName, locale.getLanguage());
		thread.start();
	}
	
	private void showDialogLayout(View view) {
		mDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.easy_setup)                
		.setView(view)                      
		.setPositiveButton(R.string.setup, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Pressing Setup marks the flow as user-driven before connecting, so a TV stop
				// broadcast can no longer close it; for speakers the market check runs in parallel
				// so its result is ready when DONE is handled.
				mustSave_STARTED_BY_USER = true;
				startConnect();

				if (mustSave_DEVICE_TYPE == DEV_TYPE_TV) {
					Util.sendBroadCastforLogging(mContext , "TVSU", "TV OOBE Setup accepted");
				} else if (mustSave_DEVICE_TYPE == DEV_TYPE_AV) {
					startMarketCheckHandler(); // 디바이스 다운로드 여부 확인
					Util.sendBroadCastforLogging(mContext , "SPKR", "Setup Accepted");
				}
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
        		// CANCEL only logs in sendresultToTvControlMgr; bCancelbyUser is then passed to
        		// onCloseEzConActivity from onDestroy.
        		sendresultToTvControlMgr(EASY_SETUP_RESULT_TYPE.CANCEL, false);
				if (mustSave_DEVICE_TYPE == DEV_TYPE_TV) {
					Util.sendBroadCastforLogging(mContext , "TVSU", "TV OOBE Setup rejected");
				} else if (mustSave_DEVICE_TYPE == DEV_TYPE_AV) {
					Util.sendBroadCastforLogging(mContext , "SPKR", "Setup Rejected");
				}
				DLog.i(TAG, "showDialogLayout", "finish: User selects the cancel");
				bCancelbyUser = true;
				finish();
			}
		}).setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				// Back closes the dialog and activity without setting bCancelbyUser; returning
				// true consumes every key event, so the dialog is never dismissed by keys on its
				// own.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					DLog.i(TAG, "showDialogLayout", "finish: User selects the back key");
					if (mustSave_DEVICE_TYPE == DEV_TYPE_TV) {
						Util.sendBroadCastforLogging(mContext ,"TVSU", "TV OOBE Setup rejected");
					} else if (mustSave_DEVICE_TYPE == DEV_TYPE_AV) {
						Util.sendBroadCastforLogging(mContext ,"SPKR", "Setup Rejected");
					}
					finish();
				}
				return true;
			}
		}).create();

		// Outside touches must not dismiss the dialog, because dismissing it would leave the
		// activity with no UI.
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.show();
		
		// The "requested" log is sent only for launches not already driven by the user.
		if (!mustSave_STARTED_BY_USER) {
			if (mustSave_DEVICE_TYPE == DEV_TYPE_TV) {
				Util.sendBroadCastforLogging(mContext , "TVSU", "TV OOBE Setup requested");
			} else if (mustSave_DEVICE_TYPE == DEV_TYPE_AV) {
				Util.sendBroadCastforLogging(mContext , "SPKR", "Setup Requested");
			}
		}
	}
	
	private void showWifiProfileCheckBox() {
		// When Wi-Fi sharing is not wanted, the box is forced off and disabled so verifySetupReady
		// and startConnect treat Wi-Fi as not chosen.
		if (mustSave_SKIP_WIFI_SETUP) {
			checkBoxWifi.setChecked(false);
			checkBoxWifi.setVisibility(View.GONE);
			checkBoxWifiLayout.setVisibility(View.GONE);
			checkBoxWifi.setEnabled(false);
		} else {
			if (mWifiUtils.isConnected() && mWifiUtils.HasSharableConfig()) {
				checkBoxWifi.setChecked(true);
				
				 if(mWifiUtils.getWifiSsid() != null){
					 wifiSummary.setVisibility(View.VISIBLE);
					 wifiSummary.setText(mWifiUtils.getWifiSsid());
				 }else{
					 wifiSummary.setVisibility(View.GONE);
				 }
			} else {
				checkBoxWifi.setChecked(false);
				wifiSummary.setText(R.string.select_profile);
			}
		}
	}
	
	// enable the setup button according to the checkbox states
	private void verifySetupReady() {
		// Example: with Wi-Fi skipped and the account box ticked, Setup is enabled; with Wi-Fi
		// required but unticked, a ticked account box alone leaves Setup disabled.
		boolean isWifiChecked = checkBoxWifi.isChecked();
		boolean isSAChecked = checkBoxSA.isChecked();

		// Enabled when Wi-Fi is checked, or when Wi-Fi is skipped and SamsungAccount is checked
		if (isWifiChecked || (mustSave_SKIP_WIFI_SETUP && isSAChecked)) {
			mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
		} else {
			mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		}
	}
	
	private void startConnect() {
		
		// When Bluetooth is off, the activity records that it turned it on. On the security-policy
		// model it waits for the STATE_ON broadcast; otherwise it re-runs itself every 500 ms
		// until Bluetooth reports on.
		if (!BTUtils.getInstance().isOnBT()) {
			mustSave_NEED_BT_DISABLE = true;
			DLog.d(TAG, "startConnect ", "bt is turned.");
			if (chinaModel && !chinaReceiver) {
				DLog.e(TAG, "startConnect", "chinaModel");
				mFilterForChina= new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
				mFilterForChina.addAction("com.samsung.settings.CHINA_NAL_SECURITY_SCAN_CANCEL");
				mFilterForChina.addAction("com.android.settings.CHINA_NAL_SECURITY_SCAN_CANCEL");			
				mContext.registerReceiver(mReceiverForChina, mFilterForChina);
				chinaReceiver = true;
				BTUtils.getInstance().turnBT(true);	
			} else {
				BTUtils.getInstance().turnBT(true);					
				App.getApp().postDelayed(new Runnable() {
					@Override
					public void run(){
						startConnect();
					}
				}, 500L); // retry until bluetooth is on
			}
		} else {
			DLog.d(TAG, "startConnect", "");
			
			// The checkbox states are captured here because the dialog moves to the background
			// after lauchHome; if neither box is ticked, nothing is started.
			isTransferWifiInfo = checkBoxWifi.isChecked();
			isTransferSaInfo = checkBoxSA.isChecked();
			
			if(isTransferWifiInfo || isTransferSaInfo) {
				DLog.d(TAG, "startConnect ", "isTransferWifiInfo   " + isTransferWifiInfo + "   isTransferSaInfo  " + isTransferSaInfo);
				BeaconNotification.getInstance(mContext).notiShow(R.id.noti_ezsetup, getString(R.string.transferring_progress_noti, Util.getDeviceName(mContext)), R.drawable.stat_fota);
      			notiStatus = SETUP_START;                      
				// The user is sent home while the transfer runs; progress is shown only by the
				// notification, and the rest of the flow is driven by connection callbacks.
				lauchHome();
				EzConnectionManagerCore.getInstance().setPIN(mustSave_PIN);
				// The PIN must be set before the client connect starts; success arrives in
				// onConnected and failure in onConnectionFailed.
				EzConnectionManagerCore.getInstance().startRFCommClientMode(mustSave_BT_MAC);
			}
		}
	}
 
  private void onSetup() {
    // Called after the device info response. Old devices, or a selection of only one item, take
    // the single combined request; a new device with both items ticked takes the two-step flow.
    isTransferWifiInfo = checkBoxWifi.isChecked();
    isTransferSaInfo = checkBoxSA.isChecked();

    final String LNAME = "onSetup";
    DLog.d(TAG, LNAME, "wifi:" + isTransferWifiInfo +", sa:" + isTransferSaInfo);
    
    if (mustSave_IS_OLD_DEVICE || !isTransferWifiInfo || !isTransferSaInfo) {
      if (!isTransferWifiInfo && !isTransferSaInfo) {
        DLog.d(TAG, LNAME, "nothing selected.");
        return;
      }
      DLog.d(TAG, "onSetup: go", "wifi:" + isTransferWifiInfo + ", sa:" + isTransferSaInfo);
      SideWorkingQueue.post(new Runnable() {
            @Override
            public void run() {
              MobileInfoRequest req = new MobileInfoRequest();
              req.setMessageCallback(EzConActivity.this);

              // Bit mask of what the request carries: 1 for Wi-Fi, 2 for account, so both give 3.
              // The account bit is added only if tryToMakeSamsungAccount returns a request, which
              // blocks this worker until authentication finishes.
              int type = 0;
              if (isTransferWifiInfo && req != null) {
                WifiConfigRequest wifi = makeWifiRequest();
                type += 1; // wifi
                req.setWifiCon(wifi);
              }
              if (isTransferSaInfo) {
                SamsungAccountRequest sa = tryToMakeSamsungAccount();
                if (sa != null) {
                  type += 2; // samsung account
                  req.setSaccount(sa);
                }
              }
              req.setDataTypes(type);
              EzConnectionManagerCore.getInstance().sendMsgAsync(req);
            }
          });

      return;
    }

    DLog.d(TAG, LNAME, "try new flow");
    // Two-step flow: the Wi-Fi request is sent first and account authentication is started without
    // waiting; responseMobileInfoResponse then sends the account request after the Wi-Fi response
    // arrives.
    SideWorkingQueue.post(new Runnable() {
          @Override
          public void run() {
            DLog.d(TAG, LNAME, "wifi req start");
            MobileInfoRequest req = new MobileInfoRequest();
            req.setMessageCallback(EzConActivity.this);
            WifiConfigRequest wifi = makeWifiRequest();
            req.setWifiCon(wifi);
            req.setDataTypes(BaseMessage.MOBILEINFO_VALUE_KEY_DATA_TYPE_WIFI);
            EzConnectionManagerCore.getInstance().sendMsgAsync(req);

            DLog.d(TAG, LNAME, "wifi req auth");
            requestSamsungAccountAuth();

            DLog.d(TAG, LNAME, "wifi req end");
          }
        });
  }

	private void lauchHome() {
		DLog.d(TAG, "lauchHome", "");
		
		// Starts the home screen so this activity goes to the background without finishing.
		Intent intent = new Intent();
    	intent.setAction(Intent.ACTION_MAIN); 
    	intent.addCategory(Intent.CATEGORY_HOME); 
    	startActivity(intent);
	}

	private void sendTvInfoRequest() {
		DLog.d(TAG, "sendTvInfoRequest", "");
		// First message after connecting; its response supplies the DUID later used for the auth
		// code request.
		TVInfoRequest req = new TVInfoRequest();
		req.setMessageCallback(this);
		req.setMobileName(Util.getDeviceName(this));
		EzConnectionManagerCore.getInstance().sendMsgAsync(req);
	}

	private WifiConfigRequest makeWifiRequest() {
		WifiConfigRequest request = null;
		// Returns null when there is no current configuration. A missing BSSID does not stop the
		// request; it is still built with the empty BSSID while a scan is started for that SSID.
		WifiConfiguration c = mWifiUtils.getCurrentConfig();
		if (c != null) {
			if (c.BSSID == null || c.BSSID.equals("")) {
				DLog.d(TAG, "makeWifiRequest", "BSSID is null");
				
				ssidForScan = c.SSID;    
				mWifiUtils.startScan();
			}
			DLog.d(TAG, "makeWifiRequest", "");
			request = new WifiConfigRequest();
			request.setSSID(c.SSID);
			request.setBSSID(c.BSSID);
			request.setKeyMgmt(c);
			request.setPassword(c.preSharedKey);

      // Only new devices also receive the band frequency and, when the account is being shared,
      // the account name inside the Wi-Fi request.
      if (!mustSave_IS_OLD_DEVICE) {
        request.setFreq(mWifiUtils.getFrequency());
        if(isTransferSaInfo){
          request.setSamsungAcconutInfo(SamsungAccountHelper.getSaAccount());
        }
      }
		} else {
			DLog.e(TAG, "makeWifiRequest", "no wifi info..");
		}
		return request;

	}
  
	/**
	 * START asks for TV registration, with the MAC upper-cased; DONE closes out per device type;
	 * CANCEL only logs.
	 */
	void sendresultToTvControlMgr(EASY_SETUP_RESULT_TYPE type, boolean result) {
		DLog.d(TAG, "sendresultToTvControlMgr", "type:  "+type.name() + "  NEED_BT_DISABLE: "+ mustSave_NEED_BT_DISABLE);

		switch(type) {
		case START:
			DLog.d(TAG, "sendresultToTvControlMgr", "START");
			if (mustSave_DEVICE_TYPE == DEV_TYPE_TV) {
				if (mustSave_BT_MAC != null) {
					Intent it = new Intent("com.samsung.android.easysetup.registertv");
					it.putExtra("btMac", mustSave_BT_MAC.toUpperCase(Locale.ENGLISH));
					it.putExtra("deviceName","");
					it.putExtra("needDisable", false);
					it.putExtra("isOOB", true);
					it.putExtra("needMBR", mustSave_NEED_MBR);
					getApplicationContext().sendBroadcast(it);
			  } else {
			   	DLog.e(TAG, "sendresultToTvControlMgr", "BT MAC is null");
			  }
			}
			break;

		case DONE:
			DLog.d(TAG, "sendresultToTvControlMgr", "DONE. result:"+result);
			if (mustSave_DEVICE_TYPE == DEV_TYPE_TV) {
				// For a TV, Bluetooth is turned off through RegisterControl, but only if this
				// activity turned it on.
				completeEasySetup(mustSave_NEED_BT_DISABLE, mustSave_BT_MAC);
			} else if (mustSave_DEVICE_TYPE == DEV_TYPE_AV) {
				// For a speaker, Bluetooth is turned off directly if this activity turned it on,
				// and the app dialog opens only on success.
				if(mustSave_NEED_BT_DISABLE){
					BluetoothAdapter.getDefaultAdapter().disable();
				}
				if(result){
					Intent intent = new Intent();
					intent.setClassName("com.samsung.android.easysetup", "com.samsung.android.easysetup.esmanager.ui.SpeakerAppDownloadDialog");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.putExtra("deviceName", mustSave_MODEL_NAME);
					intent.putExtra("packageName",  multiRoomAppPackageName);
					intent.putExtra("appName", marketAppNameforSpeaker);
					intent.putExtra("marketName", true);
					
					// Installed app gives LAUNCH; otherwise INSTALL only while marketExist is
					// true; if neither, the dialog starts without a dialogType extra.
					if (Util.isAppInstalled(mContext, multiRoomAppPackageName, 0)) {
						intent.putExtra("dialogType", SpeakerAppDownloadDialog.LAUNCH);						
					} else if(marketExist){
						intent.putExtra("dialogType", SpeakerAppDownloadDialog.INSTALL);
					}
					try {
						mContext.startActivity(intent);
					} catch (Exception e) {
					    DLog.e(TAG, "sendresultToTvControlMgr", ""+e);
					}
				}
			} else {
				DLog.e(TAG, "sendresultToTvControlMgr", "DONE: Device type is wrong");
      		}
      		break;

		case CANCEL:
			DLog.d(TAG, "sendresultToTvControlMgr", "CANCEL");
			break;

		default:
			break;
		}
	}

	void closeConnectionAndNotifyToBeaconMgr(){
		DLog.d(TAG, "closeConnectionAndNotifyToBeaconMgr", "");
		// The callback is cleared before the connection is ended, so this activity stops receiving
		// connection events during teardown.
		EzConnectionManagerCore.getInstance().setConnectionManagerCallback(null);
		EzConnectionManagerCore.getInstance().end();	
		
		// Outcome is reported as DONE unless notiStatus was SETUP_CANCEL, and carries
		// final_result, so finishTransferProcess must set that first.
		if (notiStatus == SETUP_CANCEL) {
			sendresultToTvControlMgr(EASY_SETUP_RESULT_TYPE.CANCEL, final_result);
		} else {
			sendresultToTvControlMgr(EASY_SETUP_RESULT_TYPE.DONE, final_result);
		}
	}

	void responseMobileInfoResponse(MobileInfoResponse rsp) {
		DLog.i(TAG, "responseMobileInfoResponse response", "");
		// Any requested item whose response is missing or not "OK" makes allOK false; a successful
		// Wi-Fi response stores the device's Wi-Fi MAC, P2P MAC and IP.
		boolean allOK = true;
		if( (rsp.getDataTypes() & BaseMessage.MOBILEINFO_VALUE_KEY_DATA_TYPE_WIFI) == BaseMessage.MOBILEINFO_VALUE_KEY_DATA_TYPE_WIFI)	{
			WifiConfigResponse wifiRsp = rsp.getWificon();
			if (wifiRsp != null) {
				if ("OK".equals(wifiRsp.getResult())) {
					DLog.i(TAG, "responseMobileInfoResponse response", "wifi response~");
					mustSave_WIFI_MAC  = wifiRsp.getMACWifi();
					mustSave_P2P_MAC   = wifiRsp.getMACP2P();
					mustSave_WIFI_IP   = wifiRsp.getIPWifi();
				} else {
					allOK = false;
					DLog.i(TAG, "responseMobileInfoResponse response", "wifi response failed");
				}
			} else {
				allOK = false;
				DLog.i(TAG, "responseMobileInfoResponse response", "wifi response null");
			}
			
			// Second step of the two-step flow: the account request goes out on a worker, and this
			// method returns without finishing, so the later account response alone decides the
			// reported result.
			if (!mustSave_IS_OLD_DEVICE && isTransferSaInfo) {
				DLog.i(TAG, "responseMobileInfoResponse response", "SamsungAccount request");
				SideWorkingQueue.post(new Runnable() {
					@Override
					public void run() {
						MobileInfoRequest req = new MobileInfoRequest();
						req.setMessageCallback(EzConActivity.this);
						SamsungAccountRequest sa = tryToMakeSamsungAccount();
						if(sa != null){
							req.setSaccount(sa);
						}
						req.setDataTypes(BaseMessage.MOBILEINFO_VALUE_KEY_DATA_TYPE_SAMSUNGACCOUNT);
						EzConnectionManagerCore.getInstance().sendMsgAsync(req);
					}
				});
				return;
			}
		} 
		
		if( (rsp.getDataTypes() & BaseMessage.MOBILEINFO_VALUE_KEY_DATA_TYPE_SAMSUNGACCOUNT) == BaseMessage.MOBILEINFO_VALUE_KEY_DATA_TYPE_SAMSUNGACCOUNT)	{
			SamsungAccountResponse saccount = rsp.getSaccount();
			if (saccount!= null) {
				if ("OK".equals(saccount.getResult())) {
					DLog.i(TAG, "responseMobileInfoResponse response", "sa response ok");
				} else {
					allOK = false;
					DLog.i(TAG, "responseMobileInfoResponse response", "sa response failed");
				}
			} else {
				allOK = false;
				DLog.i(TAG, "responseMobileInfoResponse response", "sa response null");
			}
		}
		// Reached for the account response or for a combined response; both end the transfer here.
		finishTransferProcess(allOK, null);
	}

	void finishTransferProcess(boolean bTransferResult, String strfailReason){
		DLog.i(TAG, "finishTransferProcess", "Result:" + bTransferResult + ", Reason:" +strfailReason);
		// Stored before closing so the DONE report sent during teardown carries this result.
		final_result = bTransferResult;
    	closeConnectionAndNotifyToBeaconMgr();		
		
		if(bTransferResult){
			if (mustSave_DEVICE_TYPE == DEV_TYPE_TV) {
				Toast.makeText(this, getResources().getString(R.string.transferring_done), Toast.LENGTH_LONG).show();	      
			} else if (mustSave_DEVICE_TYPE == DEV_TYPE_AV) {
				String message = getString(R.string.transferring_speaker_done, mustSave_MODEL_NAME);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			} else {
				DLog.e(TAG, "finishTransferProcess", "Device type is wrong");
			}
			DLog.i(TAG, "finishTransferProcess", "finish: TV responds to OK");
		}else{
			String message = getResources().getString(R.string.transferring_failed, mustSave_MODEL_NAME);
			if(strfailReason != null){
				DLog.e(TAG, "finishTransferProcess", message + " : " + "(" + strfailReason + ")");
			}
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			DLog.i(TAG, "finishTransferProcess", "finish: TV responds to fail");
		}
		
		// Every outcome finishes the activity, which triggers the rest of the cleanup in
		// onDestroy.
		finish();
	}
	void responseTVInfoResponse(TVInfoResponse rsp) {
		DLog.i(TAG, "TVInfoResponse response", "");
		// A non-"OK" info response aborts through onErr; on success the stored DUID is what the
		// later auth-code request uses.
		if ("OK".equals(rsp.getResult())) {
			mustSave_DUID  = rsp.getDUID();
			mustSave_MODEL = rsp.getModel();
			mustSave_SIZE  = rsp.getDisplayize();
			mustSave_TYPE  = rsp.getDisplayType();
			
			onSetup();
		} else {
			onErr("from responseTVInfoResponse", true);
		}
	}
  
	private SamsungAccountRequest tryToMakeSamsungAccount() {
    DLog.d(TAG, "tryToMakeSamsungAccount", "");
    
		// Blocks the calling worker on syncForSA until a callback signals. The request is returned
		// only if the status is AUTH_SUCESSED at wake-up, which the access-token success sets and
		// a final auth-code failure turns into AUTH_FAILED.
		if (requestSamsungAccountAuth()) {
			syncForSA.waitSignal();
			if (SA_STATUS.AUTH_SUCESSED == saStatus)
				return samsungAccountRequest;
		}
		return null;
	}

	private boolean requestSamsungAccountAuth(){
    DLog.d(TAG, "requestSamsungAccountAuth:", saStatus.name());
		boolean bReturn = true;
		// AUTH_STARTED and AUTH_SUCESSED return true without a new request, so a caller can wait
		// on the attempt already running. SERVICE_READY starts the token request and returns
		// whether it could be sent. NONE, SERVICE_CONNECTING and AUTH_FAILED return false, so no
		// account is sent.
		switch (saStatus) {
			case AUTH_STARTED:
			break;
			case AUTH_SUCESSED :
				break;
			case SERVICE_READY :
				saStatus = SA_STATUS.AUTH_STARTED;
				bReturn= samsungAccountHelper.requestAccessToken();
				break;
			default:
				bReturn = false;
				break;
		}
		
		return bReturn;
	}
  
	@Override
	public void onConnected() {
		// A successful connect resets the retry budget used by onConnectionFailed.
		retryCountForBTCon = 0;

		// The device info request is sent 200 ms after connecting, on the side worker queue rather
		// than on this callback's thread.
		SideWorkingQueue.postDelayed(new Runnable() {
			@Override
			public void run() {
				sendTvInfoRequest();
			}
		}, 200L);

		// The TV registration broadcast is sent only when the feature check says registration is
		// needed.
		if (FeatureUtil.isRegisterNeeded(mContext)) {
    		sendresultToTvControlMgr(EASY_SETUP_RESULT_TYPE.START, false);
		}
	}

	@Override
	public void onRequest(BaseRequest req) {}
	
	/**
	 * Counts consecutive connection failures. Trace: failures one to four raise it from 0 to 4 and
	 * retry; the fifth failure sees 4 > 3, resets it and aborts, so there are five attempts in
	 * all.
	 */
	private int retryCountForBTCon = 0;
	@Override
	public void onConnectionFailed(String msg) {
		DLog.e(TAG, "onConnectionFailed", "bt connecting failed : "+msg);

		if (retryCountForBTCon > 3) {
			retryCountForBTCon = 0;
			onErr(msg, true);
		} else {
			retryCountForBTCon++;
			startConnect();
		}
	}

	@Override
	public void onDisConnected() {
		DLog.i(TAG, "onDisConnected", "finish: BT is disconnected");
		finish();
	}
	
	@Override
	public void onErr(String msg, boolean quit) {
		// Only a quitting error shows the failure toast and closes; a non-quitting error is
		// ignored.
		if (quit) {
			Toast.makeText(this, getResources().getString(R.string.transferring_failed, mustSave_MODEL_NAME), Toast.LENGTH_LONG).show();
			DLog.i(TAG, "onErr", "finish: onErr");
			finish();
		}
	}
	
	@Override
	public void OnMessage(BaseMessage msg) {
		// Routes the two response types to their handlers; any other message type is ignored.
		if (msg instanceof MobileInfoResponse) {
			responseMobileInfoResponse((MobileInfoResponse) msg);
		} else if (msg instanceof TVInfoResponse) {
			responseTVInfoResponse((TVInfoResponse) msg);
		}
	}

	@Override
	public void onSamsungAccountReady(){
		saStatus = SA_STATUS.SERVICE_READY;
		DLog.d(TAG, "onSamsungAccountReady", "");
	}

	@Override
	public void onResultForAuthCode(boolean isSuccess, Bundle result) {
		DLog.d(TAG, "onResultForAuthCode", String.format("AuthCode:%d c:%d", isSuccess?1:0, saRetryCount));
		// The auth code is the last stage: on success it goes into the shared request and the
		// waiting worker is woken. A failure retries once with the same DUID; a second failure
		// marks AUTH_FAILED and wakes the worker so it returns null.
		if(isSuccess){
			saRetryCount = 0;
			String auth_code = result.getString("authcode", "");
			if(com.samsung.android.easysetup.esmanager.util.Configuration.DEBUG) {
				DLog.s(TAG, "onResultForAuthCode", "a:" + auth_code);
			}
			samsungAccountRequest.setAccessCode(auth_code);			
			syncForSA.signal();
		}else{
			if(saRetryCount < MAX_SA_RETRY){
				saRetryCount++;
				samsungAccountHelper.requestAuthCode(mustSave_DUID);
			}else{
				saStatus = SA_STATUS.AUTH_FAILED;
				saRetryCount = 0;
				DLog.e(TAG, "onResultForAuthCode", "Samsung Account failed.");
				syncForSA.signal();
			}
		}

	}
	
	@Override
	public void onSamsungAccountError(String msg) {
		DLog.e(TAG, "onSamsungAccountError", "SA ERROR:" + msg);
	}
	
	@Override
	public void onResultForAccessToken(boolean isSuccess, Bundle result) {
		DLog.d(TAG, "onResultForAccessToken", String.format("Token:%d c:%d", isSuccess?1:0, saRetryCount));
		// A token success sets AUTH_SUCESSED, copies the user and login ids into the shared
		// request, then asks for the auth code bound to the device DUID; the waiting worker is
		// woken only once that code arrives. A failure retries once, then marks AUTH_FAILED and
		// wakes the worker.
		if(isSuccess){
			saStatus = SA_STATUS.AUTH_SUCESSED;
			saRetryCount = 0;
			mustSave_user_id = result.getString("user_id", "");
			mustSave_login_id = result.getString("login_id", "");
			
			if(com.samsung.android.easysetup.esmanager.util.Configuration.DEBUG) {
				DLog.s(TAG, "onResultForAccessToken", "a:" + mustSave_user_id + " b:" + mustSave_login_id);
			}
			samsungAccountRequest.setUserId(mustSave_user_id);
			samsungAccountRequest.setLoginId(mustSave_login_id);
			
			samsungAccountHelper.requestAuthCode(mustSave_DUID);
		}else{
			if(saRetryCount < MAX_SA_RETRY){
				saRetryCount++;
				samsungAccountHelper.requestAccessToken();
			}else{
				saStatus = SA_STATUS.AUTH_FAILED;
				saRetryCount = 0;
				DLog.e(TAG, "onResultForAccessToken", "Samsung Account ACCESS failed.");
				syncForSA.signal();
			}
		}
	}
	
	@Override
	public void onScanResult(WifiUtils wifiUtils) {
		// Only used while a BSSID is being looked up for ssidForScan; once one is found, the SSID
		// is cleared so later scan results are ignored, the scan stops and the Wi-Fi request is
		// rebuilt.
		if(ssidForScan!=null) {
			String bssid = mWifiUtils.getBssidForSSID(ssidForScan);
			if(bssid != null) {
				ssidForScan = null; 
				mWifiUtils.stopScan();
				makeWifiRequest();
			}
		}
	}
	
	public void completeEasySetup(boolean disableBT, String btMac) {			
		DLog.s(TAG, "completeEasySetup", "btMac:" + btMac);
		// Bluetooth is turned off only when disableBT is set, which happens only if this activity
		// turned it on.
		if(disableBT)
			RegisterControl.disableBT(btMac);
	}

	private void onCloseEzConActivity (String BDAddr, boolean bCancelbyUser) {
		DLog.d(TAG, "onCloseEzConActivity", "bCancelbyUser" + bCancelbyUser);
	}
}
