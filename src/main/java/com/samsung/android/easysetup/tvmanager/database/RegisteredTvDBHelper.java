/*
 * Wraps ContentResolver calls on RegisteredTvProvider.CONTENT_URI so callers can add, list,
 * rename, count and remove registered TVs. Lookups, renames and deletes are keyed by the BLE MAC
 * column. Each method passes straight through to the provider and returns its result, so the
 * duplicate check, the BLE MAC fallback and change notifications all happen there.
 */
package com.samsung.android.easysetup.tvmanager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.samsung.android.easysetup.utils.DLog;

public class RegisteredTvDBHelper {
    private static final String TAG = "RegisteredTvDBHelper";
    
    /**
     * Column names used as ContentValues keys and in selections; they must match the provider's
     * columns exactly.
     */
    public static final String TV_MODEL_NAME = "name";
    public static final String BT_MAC = "bt";
    public static final String BLE_MAC = "ble";
    public static final String P2P_MAC = "p2p";
    public static final String WIFI_MAC = "wifi";
    public static final String ETHER_MAC = "ethernet";
    public static final String AP_SSID ="ssid";
    public static final String AP_BSSID ="bssid";
    public static final String BTREMOTECON ="btremotecon";
    public static final String ALLOW_SERVICE ="allowedservice";

    private Context mContext = null;
    
    public RegisteredTvDBHelper(Context context){
        DLog.e(TAG, "RegisteredTvDBHelper", "created");
        mContext = context;
    }

    public boolean insert(String modelname, String BtMac, String BleMac, String P2pMac,String wifiMac, String EthernetMac, String ap_ssid, String ap_bssid, int allowed_service, String remotecon){

        boolean result = false;
        DLog.s(TAG, "insert", " modelName  " +modelname + "  bleMac  " +BleMac + ", remotecon:" + remotecon);

        ContentValues values = new ContentValues();
        values.put(TV_MODEL_NAME, modelname);
        values.put(BT_MAC, BtMac);
        values.put(BLE_MAC, BleMac);
        values.put(P2P_MAC, P2pMac);
        values.put(WIFI_MAC, wifiMac);
        values.put(ETHER_MAC, EthernetMac);
        values.put(AP_SSID, ap_ssid);
        values.put(AP_BSSID, ap_bssid);
        // The int is stored as text, so 3 becomes "3", matching the provider's TEXT column.
        values.put(ALLOW_SERVICE, String.valueOf(allowed_service));
        values.put(BTREMOTECON, remotecon);

        Uri uri =  mContext.getContentResolver().insert(RegisteredTvProvider.CONTENT_URI, values);
        // A null URI comes back for null values, for a TV whose BT MAC is already stored, or on a
        // database error, and all of these give false.
        if(uri != null){
            DLog.s(TAG, "insert", "result is : " + uri);
            result = true;
        }

        return result;
    }
    
    /**
     * The caller owns the returned cursor and must close it; it may be null if the provider's
     * query fails. String.valueOf turns a null MAC into the text "null", which is then searched
     * for literally.
     */
    public Cursor searchbyBleMac(String bleMac){        
        Cursor cursor = mContext.getContentResolver().query(RegisteredTvProvider.CONTENT_URI,
        null,
        BLE_MAC + " = ?",
        new String[]{String.valueOf(bleMac)},
        null);
        
        return cursor;
    }

    public Cursor searchAll(){
        Cursor cursor = mContext.getContentResolver().query(RegisteredTvProvider.CONTENT_URI,
        null,
        null,
        null,
        null);

        return cursor;
    }

    /**
     * The provider returns -1, not 0, when no row matches the BLE MAC.
     */
    public int delete(String bleMac){
        int delete_count = mContext.getContentResolver().delete(RegisteredTvProvider.CONTENT_URI,
                BLE_MAC + " = ?"
        ,new String[]{String.valueOf(bleMac)});

        DLog.i(TAG, "delete", "delete result : " + delete_count);

        return delete_count;
    }

    /**
     * Only the model name changes, on every row whose BLE MAC matches.
     */
    public int update(String bleMac,String modelName){
        int update_count = -1;
        ContentValues values = new ContentValues();
        values.put(TV_MODEL_NAME, modelName);

        update_count = mContext.getContentResolver().update(RegisteredTvProvider.CONTENT_URI,  
        values,
        BLE_MAC + " = ?"
        , new String[]{String.valueOf(bleMac)} );
        
        DLog.i(TAG, "update", "update result : " + update_count);

        return update_count;
    }
    
    /**
     * Counts all rows and gives 0 when the query returns null; the cursor is closed here, unlike
     * the search methods.
     */
    public int getRegisteredTvCount() {
        int tv_count = 0;
        Cursor cursor = mContext.getContentResolver().
                query(RegisteredTvProvider.CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                tv_count = cursor.getCount();
            }
        }
        
        if (cursor != null) cursor.close();
        return tv_count;
    }
}
