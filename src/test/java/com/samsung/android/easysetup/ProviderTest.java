/*
 * Exercises the registered-TV content provider through a ContentResolver, as another app would.
 * Rows are unique by the bt column, an empty ble falls back to the bt value, and updates and
 * deletes can match by ble. Removing a row broadcasts the unregistration and sends a close intent
 * out of the app. A database upgrade drops the table and recreates it empty. host.idle is called
 * before toasts and broadcasts are checked.
 */
package com.samsung.android.easysetup;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.samsung.android.easysetup.tvmanager.database.RegisteredTvProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import standin.Host;
import standin.TvStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.samsung.android.easysetup.RegistrationTest.TVS;

/** The registered-TV store that other apps use. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    private Host host;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        host = Host.phone(new TvStandIn());
        resolver = host.app.getContentResolver();
    }

    /**
     * Builds a row; every row shares the same wifi value, so only bt tells rows apart in these
     * tests.
     */
    private static ContentValues tv(String name, String bt, String ble) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("bt", bt);
        values.put("ble", ble);
        values.put("wifi", "f4:7b:5e:00:00:01");
        return values;
    }

    private Cursor byBt(String bt) {
        return resolver.query(TVS, null, "bt = ?", new String[] {bt}, null);
    }

    @Test
    public void keepsOneRowPerBtMacWithBleFallingBackToIt() {
        // The empty ble is replaced by the bt value, as checked below.
        assertNotNull(resolver.insert(TVS, tv("Kitchen TV", "F4:7B:5E:00:00:01", "")));
        // A second row with the same bt is refused with a null URI, and the first row keeps its
        // name and ble.
        assertNull(resolver.insert(TVS, tv("Kitchen TV again", "F4:7B:5E:00:00:01", "F4:7B:5E:00:00:09")));
        host.idle();

        Cursor cursor = byBt("F4:7B:5E:00:00:01");
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("F4:7B:5E:00:00:01", cursor.getString(cursor.getColumnIndex("ble")));
        assertEquals("Kitchen TV", cursor.getString(cursor.getColumnIndex("name")));
        cursor.close();
        // Only the accepted insert shows a toast.
        assertEquals(1, host.toasts().size());
        assertTrue(host.toasts().contains("Kitchen TV is registered."));
    }

    @Test
    public void updateAndDeleteByBleMacTellOthers() {
        resolver.insert(TVS, tv("Den TV", "F4:7B:5E:00:00:02", "F4:7B:5E:00:00:12"));
        ContentValues renamed = new ContentValues();
        renamed.put("name", "Study TV");
        assertEquals(1, resolver.update(TVS, renamed, "ble = ?", new String[] {"F4:7B:5E:00:00:12"}));
        Cursor cursor = byBt("F4:7B:5E:00:00:02");
        cursor.moveToFirst();
        assertEquals("Study TV", cursor.getString(cursor.getColumnIndex("name")));
        cursor.close();

        // A delete that matches nothing returns -1, not 0.
        assertEquals(-1, resolver.delete(TVS, "ble = ?", new String[] {"F4:7B:5E:00:00:99"}));
        assertEquals(1, resolver.delete(TVS, "ble = ?", new String[] {"F4:7B:5E:00:00:12"}));
        host.idle();

        Cursor left = resolver.query(TVS, null, null, null, null);
        assertEquals(0, left.getCount());
        left.close();
        // The unregistration is the last broadcast and carries the bt value of the deleted row,
        // which was found through its ble.
        Intent unregistered = host.broadcasts().get(host.broadcasts().size() - 1);
        assertEquals("com.samsung.android.easysetup.broadcast.REGISTER_TV_COMPLETED", unregistered.getAction());
        assertFalse(unregistered.getBooleanExtra("REGISTER", true));
        assertEquals("F4:7B:5E:00:00:02", unregistered.getStringExtra("btMac"));
        assertEquals("close", host.outside.get(host.outside.size() - 1).getStringExtra("close"));
    }

    @Test
    public void anUpgradeRecreatesTheTable() throws Exception {
        resolver.insert(TVS, tv("Hall TV", "F4:7B:5E:00:00:03", ""));
        // what SQLiteOpenHelper runs when an older database is opened
        Field dbHelper = RegisteredTvProvider.class.getDeclaredField("dbHelper");
        dbHelper.setAccessible(true);
        SQLiteOpenHelper helper = (SQLiteOpenHelper) dbHelper.get(resolver.acquireContentProviderClient(TVS).getLocalContentProvider());
        // Moving one version past the current one runs the upgrade path.
        helper.onUpgrade(helper.getWritableDatabase(), RegisteredTvProvider.DATABASE_VERSION, RegisteredTvProvider.DATABASE_VERSION + 1);

        assertEquals(0, byBt("F4:7B:5E:00:00:03").getCount());
        // The recreated table accepts the same bt again, so it works as before.
        assertNotNull(resolver.insert(TVS, tv("Hall TV", "F4:7B:5E:00:00:03", "")));
    }
}
