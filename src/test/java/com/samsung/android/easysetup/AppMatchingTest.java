/*
 * Checks the app list that AppConst builds, how AppInfo.equals compares descriptions, and that
 * Util.isAppInstalled goes by whether the package is installed.
 */
package com.samsung.android.easysetup;

import com.samsung.android.easysetup.appmanager.AppConst;
import com.samsung.android.easysetup.appmanager.AppInfo;
import com.samsung.android.easysetup.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Which app an advertisement is for. */
@RunWith(RobolectricTestRunner.class)
public class AppMatchingTest {

    @Test
    public void appListHoldsTheWearableManagerOnce() {
        // Built twice on purpose: the list must not gain a second entry, and its entry must be the
        // mWearableInfo object itself, not a copy.
        AppConst.makeAppList();
        AppConst.makeAppList();
        assertEquals(1, AppConst.AppList.size());
        assertSame(AppConst.mWearableInfo, AppConst.AppList.get(AppConst.WEARABLE));
    }

    @Test
    public void equalsWantsTheWholeDescriptionOrJustPatternAndMask() {
        AppInfo wearable = AppConst.mWearableInfo;
        // The four-argument form with the same pattern and mask as the wearable entry counts as
        // equal.
        AppInfo sameNoIntent = new AppInfo(AppConst.WEARABLE_PACKAGE_NAME, "010002000001", "FFFFFF0000FF", "LCD_ON");
        // The full eight-argument form with a different last string is not equal, so once those
        // details are given they must match too.
        AppInfo otherIntent = new AppInfo(AppConst.WEARABLE_PACKAGE_NAME, "1", "010002000001", "FFFFFF0000FF", "LCD_ON", "RSSI",
                "com.example.Other", true);
        assertTrue(wearable.equals(sameNoIntent));
        assertFalse(wearable.equals(otherIntent));

        assertTrue(AppConst.mAppInstallInfo.equals(new AppInfo("com.example", "420a01", "FFFFFF", "LCD_OFF")));
        // The two-argument form with another mask fails even though its pattern is the same.
        assertFalse(AppConst.mAppInstallInfo.equals(new AppInfo("420a01", "FFFF00")));
        assertFalse(wearable.equals(null));
    }

    @Test
    public void installedMeansThePackageIsThere() {
        // Nothing is installed in a fresh Robolectric environment, so the check starts false.
        assertFalse(Util.isAppInstalled(RuntimeEnvironment.getApplication(), AppConst.mWearableInfo));
        Phone.installApp(AppConst.WEARABLE_PACKAGE_NAME, 1);
        assertTrue(Util.isAppInstalled(RuntimeEnvironment.getApplication(), AppConst.mWearableInfo));
    }
}
