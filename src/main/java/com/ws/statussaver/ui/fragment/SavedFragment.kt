/*
 * Lists the files in the folder returned by the hosting activity's getPath, newest first, and
 * opens a viewer when one is tapped. The fragment gives its own path list to StatusAdapter once,
 * and readAllData then clears and refills that same list in place. A reload happens when the view
 * is created, on pull-to-refresh, and on a local refresh-save broadcast. The receiver lives from
 * onViewCreated to onDestroy. Every viewer this screen opens is marked with fromSave set to true.
 */
package com.ws.statussaver.ui.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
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
import com.ws.statussaver.utils.getPath
import java.io.File
import java.net.URLConnection
import java.util.Comparator

class SavedFragment : Fragment(), StatusAdapter.OnStatusClick {
    lateinit var statusAdapter: StatusAdapter
    /**
     * Shared by reference with statusAdapter, so the list is mutated rather than replaced.
     */
    var filePaths = arrayListOf<String>()
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // This reuses R.layout.fragment_recent, so the swipeRefreshLayout and rvRecent IDs looked
        // up below come from that layout.
        return layoutInflater.inflate(R.layout.fragment_recent, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        LocalBroadcastManager.getInstance(activity!!)
            .registerReceiver(broadCastReceiver, IntentFilter(Constants.BROADCAST_REFRESH_SAVE))
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setOnRefreshListener {
                readAllData()
            }
        // The adapter is created before the first readAllData, which notifies it.
        statusAdapter = StatusAdapter(activity!!, filePaths, this)
        requireView().findViewById<RecyclerView>(R.id.rvRecent).adapter = (statusAdapter)
        readAllData()

    }

    fun readAllData() {
        // The fragment must be attached here, because a null activity makes path null and the !!
        // below throws.
        val path = activity?.getPath()
        val directory = File(path!!)

        val paths = arrayListOf<String>()

        if (directory.isDirectory && directory.exists()) {
            val files = directory.listFiles()!!

            // Newest first
            files.sortWith(Comparator { o1, o2 ->
                val diff = o2.lastModified() - o1.lastModified()
                // With o1 modified at 500 and o2 at 300, diff is -200, so the result is -1 and o1
                // stays ahead, which gives newest first.
                if (diff > 0L) 1 else if (diff == 0L) 0 else -1
            })

            files.forEach {
                // Names that begin with a dot are left out.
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
        // Images go to the pager with the full list and position, while all other files go to the
        // video screen with a single path.
        if (mimeType.startsWith("image"))
            startActivity(
                Intent(activity!!, FileViewActivity::class.java)
                    .putExtra("list", filePaths).putExtra("pos", pos).putExtra("fromSave", true)
            )
        else
            startActivity(
                Intent(activity!!, VideoActivity::class.java).putExtra("path", path).putExtra("fromSave", true)
                    .putExtra("showAds", true)
            )
    }

    override fun onDestroy() {
        // This pairs with the registration in onViewCreated.
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(broadCastReceiver)
        super.onDestroy()
    }

    private val broadCastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            when (intent?.action) {
                // Only the refresh-save action triggers readAllData.
                Constants.BROADCAST_REFRESH_SAVE -> readAllData()
            }
        }
    }
}
