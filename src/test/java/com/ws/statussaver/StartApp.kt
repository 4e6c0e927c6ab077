/*
 * Starts the app the way the launcher does, since Robolectric does not move from one activity to
 * the next by itself. Each step is driven by hand: build the splash from the launcher intent,
 * advance the clock 1.5 s, and take the intent the splash started. Then MainActivity is built from
 * that intent and its storage request is answered through onRequestPermissionsResult. The
 * main-screen and list tests start from launch. NATIVE graphics mode makes decor.draw produce real
 * pixels for the saved picture.
 */
package com.ws.statussaver

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.viewpager.widget.ViewPager
import com.ws.statussaver.ui.activity.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as the launcher does: the splash from the launcher intent, the storage request
 * answered Allow, then MainActivity after 1.5 s. Saves a picture of it to target/MainActivity.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun launcherOpensMainActivity() {
        val main = launch()
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        assertNotNull(pager.adapter)
        // The decor must be laid out and visible, or the bitmap below could not take its size.
        assertTrue(main.window.decorView.isShown)

        val decor = main.window.decorView
        // The bitmap takes the decor's laid-out size; a zero width or height makes createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The relative path resolves against the working directory, and opening the stream fails
        // if the target folder does not exist.
        File("target/MainActivity.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        /** Launches the app from its launcher intent and answers the storage request Allow. */
        fun launch(allow: Boolean = true): MainActivity {
            // Library state is reset here as well, because callers in any test class may launch
            // without their own @Before.
            Statuses.forgetLibraryState()
            val app = RuntimeEnvironment.getApplication()
            // The launcher activity is read from the manifest rather than named; the !! fails if
            // the app declares none.
            val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val splashClass = Class.forName(launcher.component!!.className) as Class<Activity>
            val splash = Robolectric.buildActivity(splashClass, launcher).setup().get()
            // Advancing 1.5 s of main-looper time runs the splash's delayed start of MainActivity.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
            assertTrue(splash.isFinishing)
            val next: Intent = shadowOf(splash).nextStartedActivity
            assertEquals(MainActivity::class.java.name, next.component!!.className)
            val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
            // Uses the last permission request MainActivity made during setup; its first
            // permission must be storage.
            val request = shadowOf(main).lastRequestedPermission
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0])
            // Granting in the shadow application keeps later permission checks in step with the
            // result reported below.
            if (allow) shadowOf(app).grantPermissions(*request.requestedPermissions)
            val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            // Every requested permission gets the same result, in an array as long as the request.
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { result })
            // Idling runs the work queued by the permission result, such as filling the pager,
            // before MainActivity is returned.
            shadowOf(Looper.getMainLooper()).idle()
            return main
        }
    }
}
