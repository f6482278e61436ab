/*
 * Stores registered TVs in one SQLite table and serves them through a ContentProvider at a single
 * URI. RegisteredTvDB creates the table, and query reads it with only the caller's selection.
 * insert fills a missing BLE MAC from the BT MAC and skips TVs whose BT MAC is already stored.
 * delete captures the first match's MACs, removes the rows and broadcasts the unregistration. Each
 * write notifies observers of the URI, and insert and delete start further work through
 * RegisterControl and Util.
 */
package com.samsung.android.easysetup.tvmanager.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;

import com.samsung.android.easysetup.tvmanager.register.RegisterControl;
import com.samsung.android.easysetup.utils.DLog;
import com.samsung.android.easysetup.utils.Util;

public class RegisteredTvProvider extends ContentProvider {
    static final String PROVIDER_NAME = "com.samsung.android.easysetup.registeredtv";
    static final String URL = "content://" + PROVIDER_NAME;
    /**
     * No URI matcher is used, so every URI passed to these methods reaches the same table.
     */
    static final Uri CONTENT_URI = Uri.parse(URL);

    private static final String TAG = "RegisteredTvProvider";
    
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

    /**
     * Raising this runs onUpgrade, which drops the table and with it every registered TV.
     */
    public static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "registeredTvList.db";
    public static final String _TABLENAME = "registeredTV";
    private RegisteredTvDB dbHelper;

    private static class RegisteredTvDB extends SQLiteOpenHelper{

        /**
         * _id autoincrements; the other ten columns are TEXT, including allowedservice, which the
         * helper fills with a number's text.
         */
        String query = "CREATE TABLE " + _TABLENAME + "("
        	+ BaseColumns._ID +" INTEGER PRIMARY KEY AUTOINCREMENT , "
            + TV_MODEL_NAME + " TEXT, "
            + BT_MAC + " TEXT, "
            + P2P_MAC + " TEXT , "
            + WIFI_MAC + " TEXT, "
            + ETHER_MAC + " TEXT , "
            + AP_SSID + " TEXT , "
            + AP_BSSID + " TEXT , "
            + BTREMOTECON + " TEXT , "
            + ALLOW_SERVICE + " TEXT , "
            + BLE_MAC + " TEXT ); ";

        RegisteredTvDB(Context context){
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db){
            DLog.d(TAG, "DatabaseHelper", "onCreate()");
            db.execSQL(query);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
            DLog.d(TAG, "DatabaseHelper", "onUpgrade()");
            db.execSQL("DROP TABLE IF EXISTS " + _TABLENAME);
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate(){
        DLog.d(TAG, "onCreate()", "");
        Context context = getContext();
        dbHelper = new RegisteredTvDB(context);

        // new never yields null, so this always returns true.
        return dbHelper == null ? false : true;
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
        Cursor cursor = null;

        try {
            DLog.d(TAG, "query()", "");

            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            builder.setTables(_TABLENAME);
            // The caller's projection and sort order are ignored, so all columns come back in
            // table order. The uri serves only as the notification URI, and a SQLiteException
            // leaves the cursor null.
            cursor = builder.query(db, null, selection, selectionArgs, null, null, null);

            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        } catch (SQLiteException e) {
            DLog.e(TAG,"query", e.toString());
        }

        return cursor;
    }


    @Override
    public Uri insert(Uri uri, ContentValues values){
        DLog.d(TAG, "insert", "");

        long rowID;
        SQLiteDatabase db;
        Uri res_uri = null;

        Cursor cursor = null;
        try {
            if(values != null ){
                String  bleMac = values.getAsString(BLE_MAC);
                String  btMac = values.getAsString(BT_MAC);
                // A BLE MAC that is null, blank or under 10 characters is replaced by the BT MAC.
                // For example, "AB:CD" (5 characters) is swapped out, while a colon-separated MAC
                // has 17.
                if(bleMac == null || bleMac.equals(" ") || bleMac.isEmpty() || bleMac.length()<10) {
                    values.put(BLE_MAC, btMac);
                }
                
                // Duplicates are checked by BT MAC, not BLE MAC. A null cursor from a failed query
                // also skips the insert.
                cursor = query(uri, null,  BT_MAC + " = ?" , new String[]{String.valueOf(btMac)}, null);
                
                if(cursor != null && cursor.getCount() <= 0){
                    db = dbHelper.getWritableDatabase();
                    // db.insert returns -1 on failure, which the check below catches.
                    rowID = db.insert(_TABLENAME, "", values);
                    if(rowID >= 0){
                        res_uri = ContentUris.withAppendedId(CONTENT_URI, rowID);
			            getContext().getContentResolver().notifyChange(res_uri,null);
                        DLog.w(TAG, "insert", "new device added!" + rowID);
                        
                        // The follow-up is posted to the main looper, so it runs on the main
                        // thread after this call returns, whichever thread called the provider.
                        Handler mHandler = new Handler(Looper.getMainLooper());
                            mHandler.postDelayed(new RegisterControl.RunnableInsertTv(getContext(), values.getAsString(TV_MODEL_NAME), btMac), 0);
                    }else{
                        DLog.w(TAG, "insert", "Failed to add a record into " + uri);
                    }
                }else {
                    DLog.w(TAG, "insert", "Tv already registered");     
                }
            }else{
                return res_uri;
            }
        } catch (SQLiteException e) {
            DLog.e(TAG,"insert", e.toString());
        }finally{
            if(cursor != null)
               cursor.close();
        }
        
        return res_uri;
    }
        
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs){
        DLog.d(TAG, "delete", "");

        int delete_count = -1;
        String tvWifiMac = null;
        String tvBtMac = null;

        Cursor cursor = null;
        try {
            // The first matching row's Wi-Fi and BT MACs are read before the delete because the
            // broadcast below needs them once the row is gone. With no match nothing is deleted
            // and -1 is returned.
            cursor = query(uri, null,selection , selectionArgs, null);
            if(cursor != null){
                if(cursor.getCount() > 0){
                    cursor.moveToFirst();
                    tvWifiMac = cursor.getString(cursor.getColumnIndex(WIFI_MAC));
                    tvBtMac = cursor.getString(cursor.getColumnIndex(BT_MAC));
                    cursor.close();
                    delete_count = dbHelper.getWritableDatabase().delete(_TABLENAME , selection, selectionArgs);
                    getContext().getContentResolver().notifyChange(uri,null);

                    // An empty table after the delete removes the IR remote controller.
                    cursor = query(uri, null, null, null, null);
                    if(cursor == null || cursor.getCount() <= 0){
                        Util.removeIRRemoteController(getContext(), false);
                    } 
                    
                    // The broadcast carries only the first matched row's MACs, even when the
                    // selection removed several rows.
                    RegisterControl.Broadcast_RegisterTvCompleted(getContext(), false, true, tvBtMac, tvWifiMac);
                    Util.sendBroadCastforLogging(getContext(), "TVRG", "Unregister TV");            
                    
                }
            }
        } catch (SQLiteException e) {
            DLog.e(TAG,"delete", e.toString());
        }finally{
            if(cursor != null)
            cursor.close();
        }
            
        DLog.w(TAG, "delete", " delete Tv : " + delete_count); 
        return delete_count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs){
        int result = -1;
        try {
            DLog.d(TAG, "update", "");

            SQLiteDatabase database = dbHelper.getWritableDatabase();
            // Returns the affected row count, or -1 after a SQLiteException; observers are
            // notified even when the count is 0.
            result = database.update(_TABLENAME , values , selection , selectionArgs);
            this.getContext().getContentResolver().notifyChange(uri, null);

        } catch (SQLiteException e) {
            DLog.e(TAG,"update", e.toString());
        }

        return result;
    }

    @Override
    public String getType(Uri uri){
        // No MIME type is given for any URI.
        return null;
    }
        
}
