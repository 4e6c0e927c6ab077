/*
 * Tests the Recent and Saved lists against files written with set modification times into the
 * statuses folder and the save folder. After a launch, the tests read each fragment's filePaths
 * and its bound RecyclerView holders. Reloads are triggered by the local broadcasts
 * "refresh_data_recent" and "refresh_data_save", and by calling the SwipeRefreshLayout's refresh
 * listener as a pull would. The tap test checks the extras that FileViewActivity and VideoActivity
 * receive from each list.
 */
package com.ws.statussaver

import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.ws.statussaver.data.adapter.StatusAdapter
import com.ws.statussaver.ui.activity.FileViewActivity
import com.ws.statussaver.ui.activity.MainActivity
import com.ws.statussaver.ui.activity.VideoActivity
import com.ws.statussaver.ui.fragment.RecentFragment
import com.ws.statussaver.ui.fragment.SavedFragment
import com.ws.statussaver.utils.setPath
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StatusListsTest {
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val statuses = File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses")
    private val saveFolder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "StatusSaver")

    /**
     * Writes the name as content and sets the modification time, which fixes the list order:
     * 2_000_000 ms sorts before 1_000_000 ms.
     */
    private fun status(dir: File, name: String, modified: Long) =
        File(dir, name).apply { parentFile!!.mkdirs(); writeText(name); setLastModified(modified) }.path

    /**
     * Fails unless exactly one fragment of that type is attached.
     */
    private inline fun <reified T : Fragment> list(main: MainActivity): T =
        main.supportFragmentManager.fragments.filterIsInstance<T>().single()

    /**
     * Both lists are looked up by the id rvRecent; the cast fails if the holder is not a
     * StatusViewHolder.
     */
    private fun holder(fragment: Fragment, position: Int) = fragment.requireView()
        .findViewById<RecyclerView>(R.id.rvRecent)
        .findViewHolderForAdapterPosition(position) as StatusAdapter.StatusViewHolder

    private fun broadcast(main: MainActivity, action: String) {
        // Delivery is posted to the main looper, so it is idled before the lists are read.
        LocalBroadcastManager.getInstance(main).sendBroadcast(Intent(action))
        looper.idle()
    }

    @Test
    fun recentListsStatusesNewestFirstWithoutDotFilesAndMarksVideos() {
        val image = status(statuses, "old.jpg", 1_000_000)
        val video = status(statuses, "new.mp4", 2_000_000)
        // The dot file is the newest, yet it must not appear in the list.
        status(statuses, ".nomedia", 3_000_000)
        val recent = list<RecentFragment>(StartApp.launch())
        assertEquals(listOf(video, image), recent.filePaths)
        // Only the .mp4 row shows the video icon.
        assertEquals(View.VISIBLE, holder(recent, 0).ivVideoIcon.visibility)
        assertEquals(View.GONE, holder(recent, 1).ivVideoIcon.visibility)
    }

    @Test
    fun recentRereadsOnBroadcastAndPullKeepsListWhenFolderIsGone() {
        val first = status(statuses, "a.jpg", 1_000_000)
        val main = StartApp.launch()
        val recent = list<RecentFragment>(main)
        // The second file is added after launch, so it appears only after the broadcast reload.
        val second = status(statuses, "b.jpg", 2_000_000)
        broadcast(main, "refresh_data_recent")
        assertEquals(listOf(second, first), recent.filePaths)

        statuses.deleteRecursively()
        val swipe = recent.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // Set to true first, so the check below shows that the refresh handler cleared it.
        swipe.isRefreshing = true
        // The pull listener is private in SwipeRefreshLayout, so it is read by reflection and
        // called directly.
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (pull.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertFalse(swipe.isRefreshing)
        // A missing statuses folder leaves the previous list in place instead of emptying it.
        assertEquals(listOf(second, first), recent.filePaths)
    }

    @Test
    fun savedFollowsStoredPathAndReloadsOnBroadcast() {
        val main = StartApp.launch()
        val saved = list<SavedFragment>(main)
        val other = File(Environment.getExternalStorageDirectory(), "Other")
        val copy = status(other, "copy.jpg", 1_000_000)
        // The path is stored without any broadcast; the saved list reads it only when
        // "refresh_data_save" arrives.
        main.setPath(other.path)
        broadcast(main, "refresh_data_save")
        assertEquals(listOf(copy), saved.filePaths)
    }

    @Test
    fun tapsOpenViewersWithListOrPath() {
        val image = status(statuses, "a.jpg", 1_000_000)
        val video = status(statuses, "b.mp4", 2_000_000)
        val savedImage = status(saveFolder, "c.jpg", 1_000_000)
        val savedVideo = status(saveFolder, "d.mp4", 2_000_000)
        val main = StartApp.launch()
        val tap = { fragment: Fragment, position: Int ->
            holder(fragment, position).itemView.performClick()
            shadowOf(main).nextStartedActivity
        }

        val recent = list<RecentFragment>(main)
        // The Recent list is ordered [video, image], so row 1 is the image: it opens the viewer
        // with the whole list and pos 1.
        val viewer = tap(recent, 1)
        assertEquals(FileViewActivity::class.java.name, viewer.component!!.className)
        assertEquals(listOf(video, image), viewer.getStringArrayListExtra("list"))
        assertEquals(1, viewer.getIntExtra("pos", -1))
        assertFalse(viewer.getBooleanExtra("fromSave", false))
        // Row 0 is the video, so it opens the player directly with its path and showAds true.
        val player = tap(recent, 0)
        assertEquals(VideoActivity::class.java.name, player.component!!.className)
        assertEquals(video, player.getStringExtra("path"))
        assertTrue(player.getBooleanExtra("showAds", false))

        // Shows the Saved page and idles before its rows are tapped.
        main.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        looper.idle()
        val saved = list<SavedFragment>(main)
        val savedViewer = tap(saved, 1)
        // The saved list has the same order, and both of its screens get fromSave true, which
        // hides Save there.
        assertEquals(listOf(savedVideo, savedImage), savedViewer.getStringArrayListExtra("list"))
        assertTrue(savedViewer.getBooleanExtra("fromSave", false))
        val savedPlayer = tap(saved, 0)
        assertEquals(savedVideo, savedPlayer.getStringExtra("path"))
        assertTrue(savedPlayer.getBooleanExtra("fromSave", false))
        assertTrue(savedPlayer.getBooleanExtra("showAds", false))
    }
}
