/*
 * Tests the full-screen status viewer under Robolectric, using real files written into the
 * external statuses folder. The shared Statuses object creates those files and builds the content
 * URIs the viewer is expected to hand out through its FileProvider. It also runs the save flow and
 * counts the saved-list refresh broadcasts that follow. Each test class resets library singletons
 * in @Before, because Robolectric keeps static state between tests. The open helper passes the
 * list, start position and fromSave flag as the same extras the status lists send, and each test
 * then checks the intents started or the toasts shown after button taps.
 */
package com.ws.statussaver

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.ws.statussaver.ui.activity.FileViewActivity
import com.ws.statussaver.ui.activity.VideoActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Status files and the steps shared by the image viewer's and the video player's tests. */
object Statuses {
    /**
     * These are getters, not stored values, so each access reads the current test's application
     * and storage root rather than ones captured when the object was first used.
     */
    val app get() = RuntimeEnvironment.getApplication()
    val folder get() = File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses")
    val saveFolder get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "StatusSaver")

    /**
     * Writes "status <name>" as the content so a saved copy can be checked by its text, and
     * creates the folder first. For example, file("a.jpg") writes "status a.jpg" and returns the
     * path inside the statuses folder.
     */
    fun file(name: String) = File(folder, name).apply { parentFile!!.mkdirs(); writeText("status $name") }.path

    /**
     * Robolectric keeps library classes between tests: FileProvider's cached roots would point at an
     * earlier test's storage folder, and LocalBroadcastManager would still hold its screens' receivers.
     */
    fun forgetLibraryState() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // With the singleton cleared, the next getInstance builds a fresh manager, so no receiver
        // from an earlier test's screens or save() calls is still registered.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Builds the expected URI by hand from the file name alone, so it matches only files made by
     * file() in the statuses folder.
     */
    fun contentUri(path: String): Uri =
        Uri.parse("content://com.hmpapps.statusdownload.fileprovider/external/WhatsApp/Media/.Statuses/" + File(path).name)

    /**
     * Installs a bare PackageInfo so that package-manager lookups for the repost target succeed;
     * the repost tests call this between their first and second tap.
     */
    fun installWhatsApp() = shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })

    /** Taps Save with storage granted; returns the saved-list refreshes that followed. */
    fun save(button: View): Int {
        // Counts only "refresh_data_save" broadcasts, through a receiver on the same
        // LocalBroadcastManager instance the screen gets from getInstance.
        var refreshes = 0
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { refreshes++ }
        }, IntentFilter("refresh_data_save"))
        // Storage is granted before the click so the save path goes straight to copying instead of
        // asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        button.performClick()
        // LocalBroadcastManager delivers sendBroadcast through a main-thread handler, so the
        // looper must be idled before the count is read.
        shadowOf(Looper.getMainLooper()).idle()
        return refreshes
    }
}

@RunWith(RobolectricTestRunner::class)
class FileViewActivityTest {
    /**
     * Runs before each activity is built, so FileProvider and LocalBroadcastManager start empty in
     * every test.
     */
    @Before
    fun setUp() = Statuses.forgetLibraryState()

    /**
     * setup() takes the activity through create, start and resume, so its views and pager exist
     * when it is returned.
     */
    private fun open(paths: List<String>, pos: Int = 0, fromSave: Boolean = false): FileViewActivity {
        val intent = Intent(Statuses.app, FileViewActivity::class.java)
            .putExtra("list", ArrayList(paths)).putExtra("pos", pos).putExtra("fromSave", fromSave)
        return Robolectric.buildActivity(FileViewActivity::class.java, intent).setup().get()
    }

    /**
     * The action buttons belong to the floating action menu library, hence the
     * FloatingActionButton type.
     */
    private fun FileViewActivity.button(id: Int) = findViewById<FloatingActionButton>(id)

    @Test
    fun opensOnGivenPositionAndBackFinishes() {
        // Two pages with pos = 1 must open on the second page.
        val viewer = open(listOf(Statuses.file("a.jpg"), Statuses.file("b.jpg")), pos = 1)
        assertEquals(1, viewer.findViewById<ViewPager>(R.id.viewPager).currentItem)
        viewer.findViewById<View>(R.id.ivBack).performClick()
        assertTrue(viewer.isFinishing)
    }

    @Test
    fun shareSendsContentUriWithTypeOfPage() {
        val image = Statuses.file("a.jpg")
        val video = Statuses.file("b.mp4")
        val viewer = open(listOf(image, video))
        viewer.button(R.id.fabShare).performClick()
        val shared = shadowOf(viewer).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertEquals("image/*", shared.type)
        assertEquals(Statuses.contentUri(image), shared.getParcelableExtra(Intent.EXTRA_STREAM))
        // Moves the pager directly, so the second share reads the video page.
        viewer.viewPager.currentItem = 1
        viewer.button(R.id.fabShare).performClick()
        assertEquals("video/*", shadowOf(viewer).nextStartedActivity.type)
    }

    @Test
    fun saveCopiesIntoSaveFolderOverwritingAndRefreshesSavedList() {
        val image = Statuses.file("a.jpg")
        // A stale copy with the text "older" is written first, so the assertion after saving
        // proves that the copy is overwritten, not skipped.
        val copy = File(Statuses.saveFolder, "a.jpg").apply { parentFile!!.mkdirs(); writeText("older") }
        val viewer = open(listOf(image))
        // Exactly one saved-list refresh must follow a single save.
        assertEquals(1, Statuses.save(viewer.button(R.id.fabSave)))
        assertEquals("status a.jpg", copy.readText())
        assertEquals("File Saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun setAsStartsChooserOverAttachData() {
        // Set As must wrap an ACTION_ATTACH_DATA intent, carrying the image's content URI and
        // image type, inside a chooser.
        val image = Statuses.file("a.jpg")
        val viewer = open(listOf(image))
        viewer.button(R.id.fabSetAs).performClick()
        val chooser = shadowOf(viewer).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val attach = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.action)
        assertEquals(Statuses.contentUri(image), attach.data)
        assertEquals("image/*", attach.type)
    }

    @Test
    fun repostGoesToWhatsAppOnlyWhenInstalled() {
        val image = Statuses.file("a.jpg")
        val viewer = open(listOf(image))
        // With the target package not installed, the tap only shows a toast; assertNull proves
        // that nothing was started.
        viewer.button(R.id.fabRepost).performClick()
        assertEquals("App not installed", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(viewer).nextStartedActivity)

        Statuses.installWhatsApp()
        // The second tap runs after the install on the same screen, so the check is made at tap
        // time rather than once when the screen opens.
        viewer.button(R.id.fabRepost).performClick()
        val repost = shadowOf(viewer).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, repost.action)
        assertEquals("com.whatsapp", repost.`package`)
        assertEquals(Statuses.contentUri(image), repost.getParcelableExtra(Intent.EXTRA_STREAM))
    }

    @Test
    fun fromSavedListHidesSave() {
        // Opening from the saved list must hide Save, since the file is already in the save
        // folder.
        val viewer = open(listOf(Statuses.file("a.jpg")), fromSave = true)
        assertEquals(View.GONE, viewer.button(R.id.fabSave).visibility)
    }

    @Test
    fun videoPageHidesSetAsAndPlayIconOpensPlayer() {
        val video = Statuses.file("a.mp4")
        val viewer = open(listOf(video))
        // The menu's only child without an id is its toggle button; single() fails if none or more
        // than one exists, and clicking it opens the menu.
        val menu = viewer.findViewById<FloatingActionMenu>(R.id.fabMenu)
        (0 until menu.childCount).map { menu.getChildAt(it) }
            .single { it is FloatingActionButton && it.id == View.NO_ID }.performClick()
        // On a video page the Set As button is hidden.
        assertEquals(View.GONE, viewer.button(R.id.fabSetAs).visibility)

        // The play icon must start VideoActivity with the file's path as the "path" extra.
        viewer.findViewById<View>(R.id.ivVideoIcon).performClick()
        val player = shadowOf(viewer).nextStartedActivity
        assertEquals(VideoActivity::class.java.name, player.component!!.className)
        assertEquals(video, player.getStringExtra("path"))
    }
}
