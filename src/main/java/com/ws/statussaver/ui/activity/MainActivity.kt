/*
 * Runs the app's main screen: a navigation drawer, a two-tab pager of recent and saved statuses, a
 * folder chooser for the save location, and an exit flow that passes through an ad. onCreate wires
 * the toolbar toggle, makes sure the folder from getPath exists, prepares the directory chooser,
 * fills the drawer through setMenu and builds the pager adapter. The adapter is attached to the
 * ViewPager only after storage write permission is granted. Choosing a folder stores it with
 * setPath, rebuilds the menu and broadcasts a refresh. The back key closes the drawer first, then
 * returns to the first tab, and otherwise shows an interstitial whose close leads to onAdClose and
 * its exit prompt.
 */
package com.ws.statussaver.ui.activity

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.dueeeke.tablayout.SegmentTabLayout
import com.dueeeke.tablayout.listener.OnTabSelectListener
import com.ws.statussaver.R
import com.ws.statussaver.app.StatusApp
import com.ws.statussaver.app.onFullAdClick
import com.ws.statussaver.data.adapter.MenuAdapter
import com.ws.statussaver.data.adapter.MyPagerAdapter
import com.ws.statussaver.data.model.MenuModel
import com.ws.statussaver.ui.fragment.RecentFragment
import com.ws.statussaver.ui.fragment.SavedFragment
import com.ws.statussaver.utils.Constants
import com.ws.statussaver.utils.getPath
import com.ws.statussaver.utils.setPath
import java.io.File
import lolodev.permissionswrapper.callback.OnRequestPermissionsCallBack
import lolodev.permissionswrapper.wrapper.PermissionWrapper
import net.rdrei.android.dirchooser.DirectoryChooserConfig
import net.rdrei.android.dirchooser.DirectoryChooserFragment

class MainActivity : AppCompatActivity(), MenuAdapter.OnMenuClick, DirectoryChooserFragment.OnFragmentInteractionListener,
    onFullAdClick {

    lateinit var menuAdapter: MenuAdapter
    lateinit var myPagerAdapter: MyPagerAdapter
    /**
     * Built once in onCreate and reused. It is shown from the drawer's first item and dismissed in
     * both chooser callbacks.
     */
    private lateinit var dialog: DirectoryChooserFragment
    /**
     * Created in onCreate; onPostCreate calls syncState on it, so it must exist before that
     * callback runs.
     */
    lateinit var actionBarDrawerToggle: ActionBarDrawerToggle

    private val drawerLayout by lazy { findViewById<DrawerLayout>(R.id.drawer_layout) }
    private val tabLayout by lazy { findViewById<SegmentTabLayout>(R.id.tabLayout) }
    private val viewPager by lazy { findViewById<ViewPager>(R.id.viewPager) }
    /**
     * Entry order here fixes the positions that onMenuItemClick switches on: 0 directory, 1 share,
     * 2 rate, 3 privacy.
     */
    private val menuList = arrayListOf<MenuModel>()
    private val rvNavList by lazy { findViewById<RecyclerView>(R.id.rvNavList) }

    /**
     * Tab order must match the fragment order in myPagerAdapter, because both listeners map tab
     * index and page index one to one.
     */
    private val tabTitles = arrayOf("Recent Status", "   Saved   ")



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        actionBarDrawerToggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.Open, R.string.Close)

        // Registers this activity so that closing the interstitial calls back into onAdClose.
        StatusApp.app?.setAdCloseCallback(this)

        // The folder is created up front because the chooser below opens it as its initial
        // directory.
        if(!File(getPath()).exists())
            File(getPath()).mkdirs()

        dialog = DirectoryChooserFragment.newInstance(
            DirectoryChooserConfig.builder()
                .newDirectoryName("StatusSaver")
                .allowNewDirectoryNameModification(true)
                .initialDirectory(getPath())
                .build()
        )

        setMenu()

        drawerLayout.addDrawerListener(actionBarDrawerToggle)

        // Fragments are added as Recent then Saved, giving page 0 and page 1. onBackPressed relies
        // on index 1 being Saved.
        myPagerAdapter = MyPagerAdapter(supportFragmentManager, 0)
        myPagerAdapter.addFragment(RecentFragment(), "Recent Status")
        myPagerAdapter.addFragment(SavedFragment(), "   Saved   ")

        tabLayout.setTabData(tabTitles)
        tabLayout.setOnTabSelectListener(tabSelectListener)
        viewPager.addOnPageChangeListener(viewPagerListner)

        // Until this request is granted the pager has no adapter, so neither tab shows any
        // content.
        setupPermissionWrapper()
    }

    private fun setMenu() {
        menuList.clear()
        // The directory entry carries the current path from getPath, so it is stale until setMenu
        // runs again.
        menuList.add(MenuModel(getString(R.string.menu_directory), getPath(), R.drawable.ic_folder))
        menuList.add(MenuModel(getString(R.string.menu_share), "", R.drawable.ic_share))
        menuList.add(MenuModel(getString(R.string.menu_rateus), "", R.drawable.ic_star))
        menuList.add(MenuModel(getString(R.string.menu_privacy), "", R.drawable.ic_policy))

        // A new adapter is built on every call instead of updating the old one; assigning it below
        // replaces whatever list was shown before.
        menuAdapter = MenuAdapter(this, menuList, this)
        // setMenu runs again after every directory change, so the divider is added only once.
        if (rvNavList.itemDecorationCount == 0)
            rvNavList.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        rvNavList.adapter = menuAdapter
    }

    private fun setupPermissionWrapper() {
        PermissionWrapper.Builder(this)
            .addPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            .addPermissionRationale("Permission to access the external storage is required for this app for images and video.")
            .addPermissionsGoSettings(true)
            .addRequestPermissionsCallBack(object : OnRequestPermissionsCallBack {
                // The pager adapter is attached only here, so a denied permission leaves the pager
                // empty.
                override fun onGrant() {
                    viewPager.adapter = myPagerAdapter
                }

                override fun onDenied(permission: String) {
                    Log.i("System out", "Permission was not granted.")
                }
            })
            .build()
            .request()
    }

    private val viewPagerListner = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {

        }
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }
        // Keeps the segment tabs in step when the user swipes between pages.
        override fun onPageSelected(position: Int) {
            tabLayout.currentTab = position
        }
    }

    private val tabSelectListener = object : OnTabSelectListener {
        override fun onTabReselect(position: Int) {  }
        // The reverse link: a tap on a segment moves the pager to the same index.
        override fun onTabSelect(position: Int) { viewPager.currentItem = position }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Matches the hamburger icon to the drawer's open or closed state once the activity has
        // finished restoring.
        actionBarDrawerToggle.syncState()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menuhelp -> {
                val imgdialog = Dialog(this)
                imgdialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
                imgdialog.setContentView(layoutInflater.inflate(R.layout.image_layout, null))
                val displayMetrics = DisplayMetrics()
                windowManager.defaultDisplay.getMetrics(displayMetrics)
                // The dialog takes about two thirds of the screen height and 85% of its width. On
                // a 1920 by 1080 screen: 1920 minus 633 gives 1287 pixels, and 1080 minus 162
                // gives 918 pixels.
                val height = displayMetrics.heightPixels - (displayMetrics.heightPixels * 0.33).toInt()
                val width = displayMetrics.widthPixels - (displayMetrics.widthPixels * 0.15).toInt()
                val layoutParams = WindowManager.LayoutParams()
                // The window's current attributes are copied first so that only size and gravity
                // change.
                layoutParams.copyFrom(imgdialog.window!!.attributes)
                layoutParams.width = width
                layoutParams.height = height
                layoutParams.gravity = Gravity.CENTER
                imgdialog.window!!.attributes = layoutParams
                imgdialog.show()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // A video player may have taken the ad close callback; the exit dialog needs it back.
        StatusApp.app?.setAdCloseCallback(this)
        // The ad is loaded into the adLayout container each time the screen returns to the
        // foreground.
        StatusApp.app?.loadAd(findViewById(R.id.adLayout))
    }

    // Leaving the app goes through the interstitial ad; the exit prompt follows in onAdClose
    override fun onBackPressed() {
        when {
            drawerLayout.isDrawerOpen(GravityCompat.START) -> drawerLayout.closeDrawer(GravityCompat.START)
            // On the Saved tab, back goes to the Recent tab rather than leaving.
            viewPager.currentItem == 1 -> viewPager.currentItem = 0
            else -> StatusApp.app?.showInterstitialAd(this)
        }
    }

    override fun onMenuItemClick(position: Int) {
        when(position) {
            0 -> {
                // Storage permission is checked again before browsing, since it may have been
                // revoked after startup.
                PermissionWrapper.Builder(this)
                    .addPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    .addPermissionRationale("Permission to access the external storage is required for this app for images and video.")
                    .addPermissionsGoSettings(true)
                    .addRequestPermissionsCallBack(object : OnRequestPermissionsCallBack {
                        override fun onGrant() {
                            dialog.show(fragmentManager, null)
                        }

                        override fun onDenied(permission: String) {
                            Log.i("System out", "Permission was not granted.")
                        }
                    })
                    .build()
                    .request()
            }
            1 -> {
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                // The shared text links to this app's store page, built from packageName.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Try this amazing app of whatsapp status saver\nhttps://play.google.com/store/apps/details?id=" + this.packageName)
                sendIntent.type = "text/plain"
                startActivity(Intent.createChooser(sendIntent, "Share To:"))
            }
            2 -> {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse("https://play.google.com/store/apps/details?id=" + this.packageName)
                startActivity(i)
            }
            3 -> {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse("https://www.policy-site.example/privacy-policy")
                startActivity(i)
            }
        }
        // After any drawer item, the drawer is closed if it is still open.
        if(drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START)
    }

    override fun onCancelChooser() {
        dialog.dismiss()
    }

    override fun onSelectDirectory(path: String) {
        // The path is stored before setMenu rebuilds the list, so the new directory shows at once.
        // The BROADCAST_REFRESH_SAVE broadcast then lets listening fragments reload from that path.
        setPath(path)
        setMenu()
        val localIntent = Intent()
        localIntent.action = Constants.BROADCAST_REFRESH_SAVE
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent)
        dialog.dismiss()
    }

    override fun onAdClose() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.exit))
        builder.setMessage(getString(R.string.exit_msg))
        // The box ad view is a single instance reused across dialogs. A view can have only one
        // parent, so it is detached from any earlier dialog before setView.
        StatusApp.app!!.let { app ->
            when {
                app.isBoxLoaded -> {
                    val adView = app.boxAdView!!
                    if (adView.parent != null) {
                        (adView.parent as ViewGroup).removeView(adView)
                    }
                    builder.setView(adView)
                }
            }
        }
        // No dismisses the dialog and leaves the user in the app; only Yes calls finish.
        builder.setNegativeButton(getString(R.string.no_)) { _, _ ->  }
        builder.setPositiveButton(getString(R.string.yes_)) { _, _ -> finish() }
        val dialog = builder.create()
        // Back presses and outside taps are both blocked, so the user must choose Yes or No.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * This screen takes no action when a rewarded video closes without a reward.
     */
    override fun onVideoAdsCloseWithoutReward() {  }
}
