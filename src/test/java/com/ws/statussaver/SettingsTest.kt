/*
 * Tests the utils helpers for the stored save path, the stored count and the installed-package
 * check. They are called on a SplashActivity that is only constructed and never created, so the
 * splash's own startup steps do not run. The test also checks StatusApp's test device id, which it
 * derives from ANDROID_ID.
 */
package com.ws.statussaver

import android.content.pm.PackageInfo
import android.os.Environment
import android.provider.Settings
import com.ws.statussaver.app.StatusApp
import com.ws.statussaver.ui.activity.SplashActivity
import com.ws.statussaver.utils.appInstalledOrNot
import com.ws.statussaver.utils.getIntValue
import com.ws.statussaver.utils.getPath
import com.ws.statussaver.utils.setIntValue
import com.ws.statussaver.utils.setPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh, uncreated activity, and
     * the helpers only need it as a Context.
     */
    private val activity = Robolectric.buildActivity(SplashActivity::class.java).get()

    @Test
    fun savePathFallsBackToDcimUntilStoredAndCountIsMinusOneUntilStored() {
        // With nothing stored, the path falls back to DCIM/StatusSaver and the count reads −1;
        // values that have been set are read back unchanged.
        val dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        assertEquals("$dcim/StatusSaver", activity.getPath())
        assertEquals(-1, activity.getIntValue())
        activity.setPath("/sdcard/Mine")
        activity.setIntValue(3)
        assertEquals("/sdcard/Mine", activity.getPath())
        assertEquals(3, activity.getIntValue())
    }

    @Test
    fun installedPackageCheck() {
        // The check follows the package manager, so it turns true as soon as the package is
        // installed.
        assertFalse(activity.appInstalledOrNot("com.whatsapp"))
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        assertTrue(activity.appInstalledOrNot("com.whatsapp"))
    }

    @Test
    fun testDeviceIdIsUpperCaseMd5OfAndroidId() {
        // With ANDROID_ID set to "abc", the id must equal this upper-case 32-digit hex string.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "abc")
        assertEquals("90DAD17FCFF9DC007EECF3757E79146E", StatusApp.getTestDeviceId(activity))
    }
}
