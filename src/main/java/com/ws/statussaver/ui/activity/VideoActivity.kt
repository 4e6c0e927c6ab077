/*
 * Plays one video file whose path comes from the launching intent, and offers floating actions to
 * share it, send it to WhatsApp, or copy it into the app's save folder. onCreate sets up a
 * MediaController that hides the floating menu button while the playback controls show and brings
 * it back when they hide. It then starts playback and gives the action buttons one shared click
 * listener. When the intent asks for ads, an interstitial is shown with this activity as its close
 * callback, which restarts playback. Saving first asks for storage permission; only on grant is
 * the file copied, scanned and announced by broadcast.
 */
package com.ws.statussaver.ui.activity

import android.Manifest
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.ws.statussaver.R
import com.ws.statussaver.app.StatusApp
import com.ws.statussaver.app.onFullAdClick
import com.ws.statussaver.utils.Constants
import com.ws.statussaver.utils.appInstalledOrNot
import com.ws.statussaver.utils.getPath
import java.io.File
import java.io.IOException
import java.net.URLConnection
import lolodev.permissionswrapper.callback.OnRequestPermissionsCallBack
import lolodev.permissionswrapper.wrapper.PermissionWrapper

class VideoActivity : AppCompatActivity(), onFullAdClick {

    /**
     * The launching intent must supply a "path" extra. It is read on first access and serves as
     * both the playback source and the file that is shared or copied.
     */
    val path: String by lazy { intent.getStringExtra("path") }
    /**
     * Defaults to false when the extra is absent; true only hides the save button in onCreate.
     */
    private val fromSave: Boolean by lazy { intent.getBooleanExtra("fromSave", false) }
    /**
     * Defaults to false; only true leads to the interstitial in onCreate.
     */
    private val showAds: Boolean by lazy { intent.getBooleanExtra("showAds", false) }
    /**
     * The view lookups are lazy, so they resolve only on first use after setContentView; reading
     * them before that would find no views.
     */
    private val videoView by lazy { findViewById<VideoView>(R.id.videoView) }
    private val ivBack by lazy { findViewById<ImageView>(R.id.ivBack) }
    private val fabMenu by lazy { findViewById<FloatingActionMenu>(R.id.fabMenu) }
    private val fabSave by lazy { findViewById<FloatingActionButton>(R.id.fabSave) }
    private val fabRepost by lazy { findViewById<FloatingActionButton>(R.id.fabRepost) }
    private val fabShare by lazy { findViewById<FloatingActionButton>(R.id.fabShare) }
    private val adLayout by lazy { findViewById<LinearLayout>(R.id.adLayout) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)

        val mediaController = object : MediaController(this) {
            override fun show() {
                super.show()
                fabMenu.hideMenuButton(true)
            }

            override fun hide() {
                super.hide()
                fabMenu.showMenuButton(true)
            }

            // Back pressed while the controller has focus finishes the activity, yet the event is
            // still passed on to the default handling.
            override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                    finish()
                }
                return super.dispatchKeyEvent(event)
            }
        }
        // From API 28, any Back event the controller's views leave unhandled also finishes the
        // activity. The listener returns true, so every unhandled key is consumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mediaController.addOnUnhandledKeyEventListener(object : View.OnUnhandledKeyEventListener {
                override fun onUnhandledKeyEvent(v: View, event: KeyEvent): Boolean {
                    if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                        finish()
                    }

                    return true
                }
            })
        }

        // The controller is attached before the path is set and playback starts.
        videoView.setMediaController(mediaController)
        videoView.setVideoPath(path)
        videoView.start()

        ivBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        // Tapping outside closes the open menu, and the menu button toggles it with animation.
        fabMenu.setClosedOnTouchOutside(true)
        fabMenu.setOnMenuButtonClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                fabMenu.toggle(true)
            }
        })

        if (fromSave) {
            fabSave.visibility = View.GONE
        }

        // onClickListner is declared below, but property initializers run at construction, before
        // onCreate, so it is already set here.
        fabRepost.setOnClickListener(onClickListner)
        fabSave.setOnClickListener(onClickListner)
        fabShare.setOnClickListener(onClickListner)

        // With no StatusApp.app instance, no ad is shown. The close callback is registered before
        // the ad shows, so its closing reaches onAdClose.
        if (showAds) StatusApp.app?.let {
            it.setAdCloseCallback(this)
            it.showInterstitialAd(this)
        }
    }

    /**
     * Dispatches on the clicked view's id; ids without a branch do nothing.
     */
    private val onClickListner = View.OnClickListener { view ->
        when (view.id) {
            R.id.fabSetAs -> {
                val photoURI =
                    FileProvider.getUriForFile(this, packageName + ".fileprovider", File(path))

                var intent = Intent(Intent.ACTION_ATTACH_DATA)
                intent.setDataAndType(photoURI, "image/*")
                intent.putExtra("mimeType", "image/*")
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(Intent.createChooser(intent, "Set as: "))
            }
            R.id.fabShare -> {
                val mimeType = URLConnection.guessContentTypeFromName(path)
                // The file is exposed as a content URI through the FileProvider whose authority is
                // the package name plus ".fileprovider".
                val uri = FileProvider.getUriForFile(this, packageName + ".fileprovider", File(path))

                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                intent.type = "image/*"

                if (mimeType.startsWith("image")) {
                    intent.type = "image/*"
                } else {
                    intent.type = "video/*"
                }

                startActivity(intent)
            }
            R.id.fabRepost -> {
                // The send intent is bound to that one package, so no chooser appears; without the
                // app only a toast is shown.
                if (appInstalledOrNot("com.whatsapp")) {

                    val photoURI =
                        FileProvider.getUriForFile(this, packageName + ".fileprovider", File(path))
                    val mimeType = URLConnection.guessContentTypeFromName(path)

                    val intent = Intent(Intent.ACTION_SEND)
                    intent.setPackage("com.whatsapp")

                    if (mimeType.startsWith("image")) {
                        intent.type = "image/*"
                    } else {
                        intent.type = "video/*"
                    }
                    intent.putExtra(Intent.EXTRA_STREAM, photoURI)
                    startActivity(intent)
                } else {
                    Toast.makeText(this, "App not installed", Toast.LENGTH_LONG).show()
                }
            }
            R.id.fabSave -> {
                setupPermissionWrapper()
            }
            else -> {
            }
        }
    }

    /**
     * The banner is loaded into adLayout each time the activity resumes, not only on first
     * creation.
     */
    override fun onResume() {
        super.onResume()
        StatusApp.app?.loadAd(adLayout)
    }

    private fun setupPermissionWrapper() {
        PermissionWrapper.Builder(this)
            .addPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            .addPermissionRationale("Permission to access the external storage is required for this app for images and video.")
            .addPermissionsGoSettings(true)
            .addRequestPermissionsCallBack(object : OnRequestPermissionsCallBack {
                override fun onGrant() {
                    val existingFile = File(path)
                    // The copy keeps the original file name inside the getPath() folder. With
                    // overwrite set, saving "a.mp4" twice leaves a single replaced copy.
                    val destinationFile = File(getPath() + "/" + existingFile.name)
                    try {
                        existingFile.copyTo(destinationFile, true)
                    } catch (e: IOException) {
                        // Returning here skips the success toast, the media scan and the refresh
                        // broadcast.
                        Toast.makeText(this@VideoActivity, "File not saved", Toast.LENGTH_SHORT).show()
                        return
                    }
                    Toast.makeText(this@VideoActivity, "File Saved", Toast.LENGTH_SHORT).show()

                    // Once the copy completes, the media scanner is told about the new file so
                    // galleries can show it, and a local BROADCAST_REFRESH_SAVE broadcast lets
                    // listeners reload the saved list.
                    Handler().post(object : Runnable {
                        override fun run() {
                            MediaScannerConnection.scanFile(
                                this@VideoActivity,
                                arrayOf(destinationFile.absolutePath),
                                null,
                                null
                            )

                            var intent = Intent()
                            intent.action = Constants.BROADCAST_REFRESH_SAVE
                            LocalBroadcastManager.getInstance(this@VideoActivity)
                                .sendBroadcast(intent)
                        }
                    })
                }

                // A denial is only logged; nothing is copied.
                override fun onDenied(permission: String) {
                    Log.i("System out", "Permission was not granted.")
                }
            })
            .build()
            .request()
    }

    override fun onVideoAdsCloseWithoutReward() {
        TODO("Not yet implemented")
    }

    /**
     * Playback restarts once the interstitial is closed.
     */
    override fun onAdClose() {
        videoView.start()
    }
}
