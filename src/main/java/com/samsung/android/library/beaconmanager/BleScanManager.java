/*
 * Wraps a binder connection to a BLE proxy service in another package. Each constructor starts the
 * service and binds to it, and the ServiceConnection keeps the resulting interface and reports
 * connect and disconnect to an optional IServiceStateCallback. The register methods give the
 * service one internal stub per kind, TV and scan results, and each stub passes results on to a
 * single app-supplied callback. Calls that need the service return false or 0 until the connection
 * arrives, so callers should wait for onServiceConnected; terminate ends the binding for good.
 */
package com.samsung.android.library.beaconmanager;

import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BleScanManager {
    private static final String TAG_Package = "BeaconManager";
    /**
     * Static, so each new instance overwrites the log prefix used by every instance.
     */
    private static String TAG = null;
    private static String TAG_MODULE = "BleScanManager(151201)";
    private IServiceStateCallback mServiceStateCallback;
    private Context mContext;
    private IBleProxyService mBleService;

    private IBleProxyTvCallback mTvCallbackfromApp;
    private IBleProxyCallback mBleCallbackfromApp;

    /**
     * Until onServiceConnected stores the interface, every method below that needs the service
     * does nothing.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.v(TAG_Package, TAG+ "mServiceConnection" + " onServiceConnected");
            mBleService = IBleProxyService.Stub.asInterface(service);
            if(mBleService != null && mServiceStateCallback != null){
                mServiceStateCallback.onServiceConnected();
                Log.v(TAG_Package, TAG+ "mServiceConnection" + " mServiceStateCallback .onServiceConnected");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.v(TAG_Package, TAG+ " mServiceConnection" + " onServiceDisconnected");
            if(mServiceStateCallback != null) {
                mServiceStateCallback.onServiceDisconnected();
                Log.v(TAG_Package, TAG+ " mServiceConnection" + " mServiceStateCallback .onServiceDisconnected");
            }
            mBleService = null;
        }
    };

    public interface IServiceStateCallback {
        public void onServiceConnected();
        public void onServiceDisconnected();
    }

    /**
     * Starts the service before binding because bind() passes flag 0, without BIND_AUTO_CREATE, so
     * binding alone would not create it; the interface then arrives later, asynchronously.
     */
    public BleScanManager(Context context) {
        mContext = context;
        try{
            String packageName = mContext.getPackageName();
            TAG = TAG_MODULE + "("+packageName+")";
        } catch(Exception e) {
            e.printStackTrace();
        }
        Intent it = new Intent();
        it.setClassName("com.samsung.android.beaconmanager",
                "com.samsung.android.beaconmanager.BeaconService");
        context.startService(it);

        Log.v(TAG_Package, TAG+ "BleScanManager" + "create *****");
        bind();
        Log.v(TAG_Package, TAG+ "BleScanManager" + "bind *****");
    }

    /**
     * Stores the state callback before bind(), so it is already in place when onServiceConnected
     * fires.
     */
    public BleScanManager(Context context, IServiceStateCallback serviceStateCallback) {
        mContext = context;
        try{
            String packageName = mContext.getPackageName();
            TAG = TAG_MODULE + "("+packageName+")";
        } catch(Exception e) {
            e.printStackTrace();
        }
        Intent it = new Intent();
        it.setClassName("com.samsung.android.beaconmanager",
                "com.samsung.android.beaconmanager.BeaconService");
        context.startService(it);

        Log.v(TAG_Package, TAG+ "BleScanManager" + "create *****");
        mServiceStateCallback = serviceStateCallback;
        bind();
        Log.v(TAG_Package, TAG+ "BleScanManager" + "bind *****");
    }


    /**
     * Puts the caller's package name in the bind intent as an extra, and skips binding if an
     * interface is already held.
     */
    private void bind() {
        Intent intent = new Intent();
        intent.putExtra("package",mContext.getApplicationInfo().packageName);
        intent.setComponent(new ComponentName("com.samsung.android.beaconmanager",
                    "com.samsung.android.beaconmanager.BeaconService"));

        if (mBleService == null) {
            Log.v(TAG_Package, TAG+ "BleScanManager" + " bindService");
            mContext.bindService(intent, mServiceConnection, 0);
        } else {
            Log.v(TAG_Package, TAG+ "BleScanManager" + " No ..bindService");
        }
    }

    /**
     * The null check on the connection makes a second call skip unbindService, which would throw
     * for a connection that is no longer bound. Only the constructors call bind(), so the instance
     * cannot be used after this.
     */
    public void terminate() {
        Log.e(TAG_Package, TAG+ "onServiceFinished()" +"unbind service");

        if (mContext != null && mServiceConnection != null){
             mContext.unbindService(mServiceConnection);
        }
        mServiceConnection = null;
        mBleService = null;
    }

    /**
     * One stub is handed to the service for TV results and passes each Tv to whichever app
     * callback is set at that moment, so registering again never needs a new binder.
     */
    private IBleProxyTvCallback mTvCallbackListener = new IBleProxyTvCallback.Stub() {
         @Override
         public void onScanRegisteredTv(Tv tv) throws RemoteException {
             Log.v(TAG, "onScanRegisteredTv temp debug");
             if(mTvCallbackfromApp != null){
                 mTvCallbackfromApp.onScanRegisteredTv(tv);
             }
         }
     };

    /**
     * Does the same for scan results; a result that arrives after the app callback has been
     * cleared is dropped.
     */
    private IBleProxyCallback mScanCallbackListener = new IBleProxyCallback.Stub() {
        @Override
        public void onScanResultCallback(ScanResult scanResult) throws RemoteException {
            if(mBleCallbackfromApp != null){
                mBleCallbackfromApp.onScanResultCallback(scanResult);
            }
        }
    };

    /**
     * Returns true only when the service is connected, tvCallback is non-null and no TV callback
     * is held yet. For example, a second registration before unregisterTvCallback returns false
     * and keeps the first.
     */
    public boolean registerTvCallback(IBleProxyTvCallback tvCallback, int option) throws RemoteException {
        boolean result = false;
        if(mBleService != null){
           if(tvCallback == null){
               Log.e(TAG_Package, TAG+ "registerTvCallback " +"fail : tvCallback is null"); 
           } else {
                Log.e(TAG_Package, TAG+ "registerTvCallback " +"success : tvCallback" + tvCallback); 
            if(mTvCallbackfromApp != null) {
                   Log.e(TAG_Package, TAG+ "registerTvCallback, That work is already under way.");
               } else {
        mTvCallbackfromApp = tvCallback;
                mBleService.registerTvCallback(mTvCallbackListener, option);
                result = true;
               }
           }
        }

        return result;
    }

    /**
     * Succeeds only for the registered callback, compared with equals. When the service is
     * disconnected it clears the stored callback locally and returns false.
     */
    public boolean unregisterTvCallback(IBleProxyTvCallback callback) throws RemoteException {
        boolean result = false;
        if (mTvCallbackfromApp == null) {
            Log.d(TAG_Package, TAG + ", TVCallback is null");
            return result;
        } else if (mBleService != null) {
            if (!mTvCallbackfromApp.equals(callback)) {
                Log.d(TAG_Package, TAG + ", Do not unregisterCallBack.Because TVCallback is not equals !");
                return result;
            }
            mBleService.unregisterTvCallback(mTvCallbackListener);
            mTvCallbackfromApp = null;
            result = true;
        } else {
            Log.d(TAG_Package, TAG+", BleService null");
            mTvCallbackfromApp = null;
        }

        return result;
    }


    /**
     * Unlike the TV variant, this always replaces the app callback, even when the service is not
     * connected and false is returned, so later results go to the newest caller.
     */
    public boolean registerScanCallback(IBleProxyCallback callback ,
        String packageName, String filter, String mask)
        throws RemoteException {
        boolean result = false;
        mBleCallbackfromApp = callback;
        if(mBleService != null){
            mBleService.registerScanCallback(mScanCallbackListener, packageName, filter, mask);
            result = true;
        }

        return result;
    }


    /**
     * Works like unregisterTvCallback: a different callback gives false, and a disconnected
     * service clears the stored callback without a remote call.
     */
    public boolean unregisterScanCallback(IBleProxyCallback callback) throws RemoteException {
        boolean result = false;
        if (mBleCallbackfromApp == null) {
            Log.d(TAG_Package, TAG + ", Callback is null");
            return result;
        } else if (mBleService != null) {
            if (!mBleCallbackfromApp.equals(callback)) {
                Log.d(TAG_Package, TAG + ", Do not unregisterScanCallback.Because Callback is not equals !");
                return result;
            }
            mBleService.unregisterScanCallback(mScanCallbackListener);
            mBleCallbackfromApp = null;
            result = true;
            } else {
                mBleCallbackfromApp = null;
        }

        return result;
    }

    /**
     * Finds the method by reflection on the proxy's class, so a service interface without it gives
     * 0 instead of failing. It also gives 0 when not connected or when the call throws.
     */
    public int getBeaconManagerVersion() throws RemoteException {
        int version = 0;
        if (mBleService != null){
            Method method = null;
            try {
                method = mBleService.getClass().getMethod("getBeaconManagerVersion",new Class[]{});
            } catch (NoSuchMethodException exception) {
                Log.e(TAG_Package ,TAG + " NoSuchMethodException exception : " + exception);
            }
            if (method != null) {
                try {
                    version = (Integer) method.invoke(mBleService);
                } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException exception) {
                    Log.e(TAG_Package ,TAG + " Invoke exception : " + exception);
                }
            }
        }
        return version;
    }
}
