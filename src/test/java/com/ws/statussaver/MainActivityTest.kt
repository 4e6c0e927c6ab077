/*
 * Tests the main screen after a full launch through StartApp.launch. It covers the tab bar and
 * pager keeping in step, the save-folder row in the navigation drawer and its directory chooser,
 * the drawer's share, rate and policy rows, the help dialog, and back-press handling with the exit
 * dialog. Drawer rows are addressed by adapter position: 0 is the save folder, 1 share, 2 rate and
 * 3 policy. The directory chooser is looked up on the platform fragmentManager, while the pager's
 * fragments are on supportFragmentManager. Drawer slides are advanced by settle because no frames
 * are drawn.
 */
package com.ws.statussaver

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import androidx.viewpager.widget.ViewPager
import com.dueeeke.tablayout.SegmentTabLayout
import com.ws.statussaver.app.StatusApp
import com.ws.statussaver.ui.activity.MainActivity
import com.ws.statussaver.ui.activity.VideoActivity
import com.ws.statussaver.ui.fragment.SavedFragment
import com.ws.statussaver.utils.getPath
import java.io.File
import java.time.Duration
import net.rdrei.android.dirchooser.DirectoryChooserFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter, so each use gets the shadow of the current test's main looper.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * The store listing that both the share text and the rate row must point to.
     */
    private val store = "https://play.google.com/store/apps/details?id=com.hmpapps.statusdownload"

    /**
     * The !! fails if the drawer list has not bound a holder for that position.
     */
    private fun row(main: MainActivity, position: Int): View =
        main.findViewById<RecyclerView>(R.id.rvNavList).findViewHolderForAdapterPosition(position)!!.itemView

    private fun chooser(main: MainActivity): DirectoryChooserFragment {
        // Row 0 opens the chooser; pending transactions are run so that the fragment is attached
        // before the lookup, and single() requires exactly one.
        row(main, 0).performClick()
        main.fragmentManager.executePendingTransactions()
        return main.fragmentManager.fragments.filterIsInstance<DirectoryChooserFragment>().single()
    }

    private fun chooserShown(main: MainActivity): Boolean {
        // Transactions are flushed first, so a dismiss that is still pending is not counted as
        // shown.
        main.fragmentManager.executePendingTransactions()
        return main.fragmentManager.fragments.any { it is DirectoryChooserFragment }
    }

    /** Robolectric draws no frames, so the drawer's slide is driven here as frames would. */
    private fun settle(drawer: DrawerLayout) = repeat(20) {
        // Twenty 50 ms steps advance one second of clock time, and computeScroll after each step
        // moves the drawer the way a drawn frame would.
        looper.idleFor(Duration.ofMillis(50))
        drawer.computeScroll()
    }

    @Test
    fun tabsAndPagerFollowEachOther() {
        val main = StartApp.launch()
        val tabs = main.findViewById<SegmentTabLayout>(R.id.tabLayout)
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        // Exactly two pages, Recent and Saved.
        assertEquals(2, pager.adapter!!.count)
        // A tap on the second segment must move the pager, and moving the pager back must move the
        // selected segment.
        tabs.getChildAt(1).performClick()
        assertEquals(1, pager.currentItem)
        pager.currentItem = 0
        assertEquals(0, tabs.currentTab)
    }

    @Test
    fun refusedStorageLeavesPagerEmptyAndSaveFolderIsCreated() {
        // When storage is refused, the pager gets no adapter, but the save folder is still created
        // on disk.
        val main = StartApp.launch(allow = false)
        assertNull(main.findViewById<ViewPager>(R.id.viewPager).adapter)
        assertTrue(File(main.getPath()).isDirectory)
    }

    @Test
    fun chosenFolderIsStoredShownAndReloadsSavedList() {
        val dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        // Mine is made next to the default StatusSaver folder inside DCIM, with one file in it, so
        // the reloaded saved list has a known content.
        val chosen = File(dcim, "Mine").apply { mkdirs() }
        File(chosen, "kept.jpg").writeText("jpg")
        val main = StartApp.launch()
        val subtitle = { row(main, 0).findViewById<TextView>(R.id.tvSubTitle).text.toString() }
        // Before anything is chosen, the row's subtitle shows the default save folder.
        assertEquals(File(dcim, "StatusSaver").path, subtitle())

        val view = chooser(main).view!!
        // Going up one level from where the chooser opens must reach DCIM, or the Mine entry below
        // is not found.
        view.findViewById<View>(net.rdrei.android.dirchooser.R.id.btnNavUp).performClick()
        val folders = view.findViewById<ListView>(net.rdrei.android.dirchooser.R.id.directoryList)
        // single() fails if the listing holds no Mine entry or more than one.
        val mine = (0 until folders.count).single { folders.getItemAtPosition(it) == "Mine" }
        folders.performItemClick(null, mine, 0)
        view.findViewById<Button>(net.rdrei.android.dirchooser.R.id.btnConfirm).performClick()
        // Idling lets the confirm callback store the path, update the row and reload the saved
        // list.
        looper.idle()

        assertEquals(chosen.path, main.getPath())
        assertEquals(chosen.path, subtitle())
        // The saved list must now hold exactly the file placed in the chosen folder.
        val saved = main.supportFragmentManager.fragments.filterIsInstance<SavedFragment>().single()
        assertEquals(listOf(File(chosen, "kept.jpg").path), saved.filePaths)
        assertFalse(chooserShown(main))
    }

    @Test
    fun cancelClosesChooser() {
        val main = StartApp.launch()
        chooser(main).view!!.findViewById<Button>(net.rdrei.android.dirchooser.R.id.btnCancel).performClick()
        assertFalse(chooserShown(main))
    }

    @Test
    fun drawerRowsSendTheirIntentsAndCloseTheDrawer() {
        val main = StartApp.launch()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Opens the drawer without animation, taps a row, lets the close finish, checks the drawer
        // closed, and returns the intent that the row started.
        val started = { position: Int ->
            drawer.openDrawer(GravityCompat.START, false)
            row(main, position).performClick()
            settle(drawer)
            assertFalse(drawer.isDrawerOpen(GravityCompat.START))
            shadowOf(main).nextStartedActivity
        }

        val chooser = started(1)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared text must end with a newline followed by the store listing.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("\n$store"))
        val rate = started(2)
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals(Uri.parse(store), rate.data)
        val policy = started(3)
        assertEquals(Intent.ACTION_VIEW, policy.action)
        assertEquals(Uri.parse("https://www.policy-site.example/privacy-policy"), policy.data)
    }

    @Test
    fun helpOpensImageDialogSizedToScreen() {
        val main = StartApp.launch()
        shadowOf(main).clickMenuItem(R.id.menuhelp)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val metrics = main.resources.displayMetrics
        // The dialog is as wide as the screen minus 15 %, truncated to whole pixels; for example,
        // 320 px gives 320 − 48 = 272.
        assertEquals(metrics.widthPixels - (metrics.widthPixels * 0.15).toInt(), dialog.window!!.attributes.width)
    }

    @Test
    fun backClosesDrawerThenReturnsFromSavedTab() {
        val main = StartApp.launch()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        drawer.openDrawer(GravityCompat.START, false)
        // The Saved page is shown while the drawer is open, so the first back press has two things
        // it could undo.
        pager.currentItem = 1
        main.onBackPressed()
        // The first back press only closes the drawer and leaves the page at 1; the second one
        // returns to the Recent page without any dialog.
        settle(drawer)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertEquals(1, pager.currentItem)
        main.onBackPressed()
        assertEquals(0, pager.currentItem)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun backShowsInterstitialThenExitDialogWithBoxBanner() {
        val main = StartApp.launch()
        // A video played with ads takes the ad close callback until MainActivity resumes.
        Robolectric.buildActivity(VideoActivity::class.java, Intent(main, VideoActivity::class.java)
            .putExtra("path", "a.mp4").putExtra("showAds", true)).setup()
        looper.idle()
        // Resuming MainActivity gives the ad close callback back to it, so the back press below
        // follows the main screen's interstitial path.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main)
        main.onBackPressed()
        looper.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The exit dialog cannot be dismissed by back or by touching outside it; only its buttons
        // close it.
        assertFalse(shadowOf(dialog).isCancelable)
        // The shared box banner's root is the dialog's decor view, which shows that the banner was
        // placed inside the exit dialog.
        assertSame(dialog.window!!.decorView, StatusApp.app!!.boxAdView!!.rootView)
        // The negative button closes the dialog and keeps the activity running.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        looper.idle()
        assertFalse(dialog.isShowing)
        assertFalse(main.isFinishing)

        main.onBackPressed()
        looper.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        looper.idle()
        assertTrue(main.isFinishing)
    }
}
