/*
 * Shows a swipeable pager over file paths passed in the launching intent, opening at a given
 * index, with a floating menu of actions on the page now shown. Every action reads
 * files[viewPager.currentItem], so the pager position and the files list are the state all
 * handlers share. Share, set-as and repost hand the file to other apps through a FileProvider
 * content URI. Save first requests storage write permission, then copies the file into the folder
 * from getPath, has the media scanner index it and sends a local broadcast so a saved-files list
 * can refresh.
 */
package com.ws.statussaver.ui.activity

import android.Manifest
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager

import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.ws.statussaver.R
import com.ws.statussaver.app.StatusApp
import com.ws.statussaver.data.adapter.FileViewAdapter
import com.ws.statussaver.utils.Constants
import com.ws.statussaver.utils.appInstalledOrNot
import com.ws.statussaver.utils.getPath

import java.io.File
import java.io.IOException
import java.net.URLConnection

import lolodev.permissionswrapper.callback.OnRequestPermissionsCallBack
import lolodev.permissionswrapper.wrapper.PermissionWrapper

class FileViewActivity : AppCompatActivity() {

    lateinit var fileViewAdapter: FileViewAdapter
    /**
     * Falls back to index 0 when the intent has no "pos" extra.
     */
    private val pos by lazy { intent.getIntExtra("pos", 0) }
    var files=ArrayList<String>()
    /**
     * These lazy lookups resolve views on first use, which must come after setContentView in
     * onCreate.
     */
    internal val viewPager by lazy { findViewById<ViewPager>(R.id.viewPager) }
    /**
     * When the launching intent sets fromSave, the Save action is hidden.
     */
    private val fromSave by lazy { intent.getBooleanExtra("fromSave", false) }

    val floatingShare by lazy { findViewById<FloatingActionButton>(R.id.fabShare) }
    val floatingSave by lazy { findViewById<FloatingActionButton>(R.id.fabSave) }
    val floatingRepost by lazy { findViewById<FloatingActionButton>(R.id.fabRepost) }
    val floatingSetAs by lazy { findViewById<FloatingActionButton>(R.id.fabSetAs) }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fileview)



        findViewById<AppCompatImageView>(R.id.ivBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }


        })
        // The intent must carry a "list" extra of paths, and the !! throws if it is missing. The
        // paths are copied into files, which the adapter and all action handlers share.
        val list = intent.getStringArrayListExtra("list")!!
        files.addAll(list)
        fileViewAdapter = FileViewAdapter(this, files)

        viewPager.adapter = fileViewAdapter
        // Set after the adapter is attached, so the start index refers to its pages; ViewPager
        // clamps an index outside the page range to the nearest valid page.
        viewPager.setCurrentItem(pos)
        // Keeps one page on each side of the current one built.
        viewPager.offscreenPageLimit = 1

        // Only onPageScrolled does anything, logging the position on each scroll step.
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                Log.e("Vk","onPageScrolled"+position)
            }

            override fun onPageSelected(position: Int) { }



            override fun onPageScrollStateChanged(state: Int) { }


        })




        // A touch outside the open menu closes it.
        findViewById<FloatingActionMenu>(R.id.fabMenu).setClosedOnTouchOutside(true)
        findViewById<FloatingActionMenu>(R.id.fabMenu).setOnMenuButtonClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val menu = findViewById<FloatingActionMenu>(R.id.fabMenu)
                // Set As visibility is decided only while the menu is closed and about to open,
                // from the current file's type. For example, "a.jpg" gives "image/jpeg" and shows
                // it, while "b.mp4" gives "video/mp4" and hides it.
                if (!menu.isOpened) {
                    val file = files[viewPager.currentItem]
                    val type = URLConnection.guessContentTypeFromName(file)
                    if (type.startsWith("image")) {
                        if (floatingSetAs.visibility == View.GONE) {
                            floatingSetAs.visibility = View.VISIBLE
                        }
                    } else {
                        floatingSetAs.visibility = View.GONE
                    }
                }
                // Opens a closed menu or closes an open one, with animation.
                menu.toggle(true)
            }


        })



        if (fromSave){
            floatingSave.visibility = View.GONE

        }
        floatingSave.setOnClickListener(onClickListner)
        floatingRepost.setOnClickListener(onClickListner)
        floatingSetAs.setOnClickListener(onClickListner)
        floatingShare.setOnClickListener(onClickListner)
    }
    /**
     * One listener serves all four buttons and picks the action by view id.
     */
    private val onClickListner=object :View.OnClickListener{
        override fun onClick(view: View) {
                    when(view.id) {
                        R.id.fabShare ->{
                            val file = files[viewPager.currentItem]


                                val type = URLConnection.guessContentTypeFromName(file)
                                // The authority is the package name plus ".fileprovider" and must
                                // match a FileProvider declared for the app, or getUriForFile
                                // throws.
                                val uri = FileProvider.getUriForFile(
                                    this@FileViewActivity,
                                    packageName + ".fileprovider", File(file)
                                )
                                val shareIntent = Intent()
                                shareIntent.action = Intent.ACTION_SEND
                                shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                                // This default is replaced by the branch below, which picks image
                                // or video from the file type.
                                shareIntent.type = "image/*"
                                if (type.startsWith("image")) {
                                    shareIntent.type = "image/*"
                                } else {
                                    //for videos
                                    shareIntent.type = "video/*"
                                }
                                startActivity(shareIntent)

                        }
                        // Saving goes through the permission request, and the copy runs only once
                        // permission is granted.
                        R.id.fabSave ->
                            setupPermissionWrapper()
                        R.id.fabSetAs ->{

                            val file = files[viewPager.currentItem]


                                val uri = FileProvider.getUriForFile(
                                    this@FileViewActivity,
                                    packageName + ".fileprovider", File(file)
                                )
                                // ACTION_ATTACH_DATA with an image type lists the apps that can
                                // use the picture, shown in a chooser. This branch only meets
                                // images, because the button is hidden for other types when the
                                // menu opens.
                                val intent = Intent(Intent.ACTION_ATTACH_DATA)
                                intent.setDataAndType(uri, "image/*")
                                intent.putExtra("mimeType", "image/*")
                                // Lets the receiving app read the content URI.
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                startActivity(Intent.createChooser(intent, "Set as: "))

                        }
                        R.id.fabRepost ->{
                            // Checks that the target package is installed before building the
                            // intent, and shows a toast otherwise.
                            if (appInstalledOrNot("com.whatsapp")) {
                                val file = files[viewPager.currentItem]
                                val f = File(file)
                                val uri = FileProvider.getUriForFile(
                                    this@FileViewActivity,
                                    packageName + ".fileprovider", f
                                )
                                val type = URLConnection.guessContentTypeFromName(file)
                                val shareIntent = Intent(Intent.ACTION_SEND)
                                // Targets that single package, so no chooser appears.
                                shareIntent.setPackage("com.whatsapp")
                                if (type.startsWith("image")) {
                                    shareIntent.type = "image/*"
                                } else { //for videos
                                    shareIntent.type = "video/*"
                                }
                                shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                                startActivity(shareIntent)
                            } else {
                                Toast.makeText(
                                    this@FileViewActivity,
                                    "App not installed",
                                    Toast.LENGTH_LONG
                                ).show()
                            }


                        }
                    }
        }

    }



    /**
     * Builds a request for storage write permission with a rationale message. onGrant does the
     * copy and refresh, while onDenied only logs.
     */
    private fun setupPermissionWrapper() {
        PermissionWrapper.Builder(this)
            .addPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            .addPermissionRationale("Permission to access the external storage is required for this app for images and video.")
            .addPermissionsGoSettings(true)
            .addRequestPermissionsCallBack(object : OnRequestPermissionsCallBack {
                override fun onGrant() {
                    val file = File(files[viewPager.currentItem])
                    // The copy keeps the original file name inside the getPath folder; for
                    // example, ".../abc.jpg" becomes getPath() + "/abc.jpg".
                    val mPath = File(getPath() + "/" + file.name)
                    try {
                        // Overwrite is true, so saving the same name again replaces the earlier
                        // copy.
                        file.copyTo(mPath , true)
                    } catch (e: IOException) {
                        Toast.makeText(this@FileViewActivity, "File not saved", Toast.LENGTH_SHORT).show()
                        return
                    }
                    Toast.makeText(this@FileViewActivity, "File Saved", Toast.LENGTH_SHORT).show()
                    // Queues the scan and the broadcast on the current thread's looper, so they
                    // run after this callback returns.
                    Handler().post(object : Runnable {
                        override fun run() {
                            // Indexing the new copy in the media store makes it visible to gallery
                            // apps; the MIME types and callback are left null.
                            MediaScannerConnection.scanFile(
                                this@FileViewActivity, arrayOf(mPath.getAbsolutePath()),
                                null,null
                            )

                            //sending broadcast for refreshing the saved list
                            val i = Intent()
                            // Only receivers registered through LocalBroadcastManager for this
                            // action receive it.
                            i.action = Constants.BROADCAST_REFRESH_SAVE

                            LocalBroadcastManager.getInstance(this@FileViewActivity)
                                .sendBroadcast(i)
                        }
                    })

                }



                // A denial only logs a message, and the user sees nothing.
                override fun onDenied(permission: String) {
                    Log.i("System out", "Permission was not granted.")
                }

            })
            .build().request()
    }

    override fun onResume() {
        super.onResume()
        // Called on every resume. When app is null, no ad is loaded.
        StatusApp.app?.loadAd(findViewById<LinearLayout>(R.id.adLayout))
    }
}
