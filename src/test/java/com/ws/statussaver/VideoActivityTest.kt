/*
 * Tests the video player screen, built directly from an intent with the path, fromSave and showAds
 * extras. ShadowVideoView reports the loaded path and the playback state. The share, save and
 * repost checks reuse the Statuses helpers with a .mp4 file, and a @Before reset keeps library
 * singletons from leaking between tests.
 */
package com.ws.statussaver

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.VideoView
import com.ws.statussaver.ui.activity.VideoActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class VideoActivityTest {
    @Before
    fun setUp() = Statuses.forgetLibraryState()

    /**
     * Returns the controller without lifecycle steps, so the ad test can stop after create while
     * play() runs the full setup.
     */
    private fun player(path: String, fromSave: Boolean = false, showAds: Boolean = false) =
        Robolectric.buildActivity(VideoActivity::class.java, Intent(Statuses.app, VideoActivity::class.java)
            .putExtra("path", path).putExtra("fromSave", fromSave).putExtra("showAds", showAds))

    private fun play(path: String, fromSave: Boolean = false) = player(path, fromSave).setup().get()

    /**
     * Wraps the VideoView in its shadow, whose recorded path and state are what the assertions
     * read.
     */
    private fun VideoActivity.video() = shadowOf(findViewById<VideoView>(R.id.videoView))

    @Test
    fun playsPathAndBackFinishes() {
        val video = Statuses.file("a.mp4")
        val player = play(video)
        assertEquals(video, player.video().videoPath)
        // After setup the player has already started playback.
        assertEquals(ShadowVideoView.START, player.video().currentVideoState)
        player.findViewById<View>(R.id.ivBack).performClick()
        assertTrue(player.isFinishing)
    }

    @Test
    fun shareSendsVideoContentUri() {
        val video = Statuses.file("a.mp4")
        val player = play(video)
        player.findViewById<View>(R.id.fabShare).performClick()
        val shared = shadowOf(player).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertEquals("video/*", shared.type)
        assertEquals(Statuses.contentUri(video), shared.getParcelableExtra(Intent.EXTRA_STREAM))
    }

    @Test
    fun saveCopiesIntoSaveFolderAndRefreshesSavedList() {
        val player = play(Statuses.file("a.mp4"))
        // One save must produce exactly one saved-list refresh and a copy whose text matches the
        // status.
        assertEquals(1, Statuses.save(player.findViewById(R.id.fabSave)))
        assertEquals("status a.mp4", File(Statuses.saveFolder, "a.mp4").readText())
        assertEquals("File Saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun repostGoesToWhatsAppOnlyWhenInstalled() {
        val video = Statuses.file("a.mp4")
        val player = play(video)
        // The first tap, before the install, only shows the toast; the second tap sends the video
        // to the repost target package.
        player.findViewById<View>(R.id.fabRepost).performClick()
        assertEquals("App not installed", ShadowToast.getTextOfLatestToast())

        Statuses.installWhatsApp()
        player.findViewById<View>(R.id.fabRepost).performClick()
        val repost = shadowOf(player).nextStartedActivity
        assertEquals("com.whatsapp", repost.`package`)
        assertEquals("video/*", repost.type)
        assertEquals(Statuses.contentUri(video), repost.getParcelableExtra(Intent.EXTRA_STREAM))
    }

    @Test
    fun fromSavedListHidesSave() {
        val player = play(Statuses.file("a.mp4"), fromSave = true)
        // When opened from the saved list, Save is hidden.
        assertEquals(View.GONE, player.findViewById<View>(R.id.fabSave).visibility)
    }

    @Test
    fun interstitialShowsAndPlaybackResumesWhenItCloses() {
        // Work already queued from earlier steps is run before the activity is created, so it
        // cannot affect the playback state below.
        shadowOf(Looper.getMainLooper()).idle()
        // Only create runs, with showAds true, so the interstitial path starts.
        val player = player(Statuses.file("a.mp4"), showAds = true).create().get()
        // The ad covers the player until it is dismissed.
        player.findViewById<VideoView>(R.id.videoView).pause()
        // Idling runs the queued ad events; the player must then have started again, which leaves
        // the state at START.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ShadowVideoView.START, player.video().currentVideoState)
    }
}
