/*
 * Lists the files in a fixed hidden statuses folder under external storage, newest first, and
 * opens a viewer when one is tapped. The fragment owns a mutable path list and hands it once to
 * StatusAdapter in onViewCreated. readAllData later refills that same list in place and notifies
 * the adapter. Loading runs when the view is created, on pull-to-refresh, and whenever a local
 * broadcast with the refresh-recent action arrives. The receiver is registered in onViewCreated
 * and unregistered in onDestroy.
 */
package com.ws.statussaver.ui.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ws.statussaver.R
import com.ws.statussaver.data.adapter.StatusAdapter
import com.ws.statussaver.ui.activity.FileViewActivity
import com.ws.statussaver.ui.activity.VideoActivity
import com.ws.statussaver.utils.Constants
import java.io.File
import java.net.URLConnection
import java.util.Comparator

class RecentFragment : Fragment(), StatusAdapter.OnStatusClick {
    lateinit var statusAdapter: StatusAdapter
    /**
     * The adapter holds this same list object, so after the adapter is built the list is only
     * changed in place and never reassigned.
     */
    var filePaths = arrayListOf<String>()
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return layoutInflater.inflate(R.layout.fragment_recent, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // broadCastReceiver is declared further down, but property initializers run at
        // construction, so it is already set when this registration runs.
        LocalBroadcastManager.getInstance(activity!!)
            .registerReceiver(broadCastReceiver, IntentFilter(Constants.BROADCAST_REFRESH_RECENT))
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setOnRefreshListener {
                readAllData()
            }

        // The adapter must exist before readAllData runs, because that method calls
        // notifyDataSetChanged on it.
        statusAdapter = StatusAdapter(activity!!, filePaths, this)
        requireView().findViewById<RecyclerView>(R.id.rvRecent).adapter = (statusAdapter)
        readAllData()
    }

    fun readAllData() {
        var path = Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Media/.Statuses"
        val directory = File(path)

        val paths = arrayListOf<String>()

        // If the folder is missing, the old list is kept, but the refresh spinner is still stopped
        // and the adapter still notified below.
        if (directory.isDirectory && directory.exists()) {
            val files = directory.listFiles()!!

            // Newest first
            files.sortWith(Comparator { o1, o2 ->
                val diff = o2.lastModified() - o1.lastModified()
                // This orders files by descending lastModified: with o1 at 100 and o2 at 200, diff
                // is 100, so the result is 1 and o2 sorts first. Returning only the sign avoids
                // narrowing a Long difference to Int.
                if (diff > 0L) 1 else if (diff == 0L) 0 else -1
            })

            files.forEach {
                // Entries whose names start with a dot are skipped, so hidden files never reach
                // the list.
                if (!it.name.startsWith(".")) paths.add(it.absolutePath)
            }
            filePaths.clear()
            filePaths.addAll(paths)
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        statusAdapter.notifyDataSetChanged()
    }

    override fun onItemClick(path: String, pos: Int) {
        val mimeType = URLConnection.guessContentTypeFromName(path)
        // Images open a pager that gets the whole list and the tapped position, while every other
        // type goes to the video screen with only the one path.
        if (mimeType.startsWith("image"))
            startActivity(
                Intent(activity!!, FileViewActivity::class.java)
                    .putExtra("list", filePaths).putExtra("pos", pos)
            )
        else {
            val intent = Intent(activity!!, VideoActivity::class.java).putExtra("path", path)
                .putExtra("showAds",true)
            startActivity(intent)
        }
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(broadCastReceiver)
        super.onDestroy()
    }

    private val broadCastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            when (intent?.action) {
                // Only the refresh-recent action causes a reload, and any other action is ignored.
                Constants.BROADCAST_REFRESH_RECENT -> readAllData()
            }
        }
    }
}
