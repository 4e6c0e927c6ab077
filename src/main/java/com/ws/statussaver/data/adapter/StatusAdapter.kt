/*
 * Shows a list of local media file paths as a grid of thumbnails in a RecyclerView and reports
 * taps back to the caller. onCreateViewHolder inflates each cell into a StatusViewHolder, which
 * sizes the thumbnail from the screen width. onBindViewHolder loads the file by path with Glide
 * and shows a play badge for every file whose type is not an image. Taps go through the holder's
 * listener, which looks up the path at the tapped position and passes both to OnStatusClick.
 */
package com.ws.statussaver.data.adapter

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.ws.statussaver.R

import java.net.URLConnection

/**
 * The context must be an Activity, because every view holder casts it to read the display width.
 * The files list is read directly on each bind and click, so it is used as given.
 */
class StatusAdapter(private val context: Context,
                    private val files: ArrayList<String>,
                    private val onStatusClick: OnStatusClick) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * Receives the tapped file's path together with its index in files.
     */
    interface OnStatusClick{
        fun onItemClick(path:String,pos:Int)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.waimgrow, parent, false)
        return StatusViewHolder(view)
    }

    override fun getItemCount(): Int {
        return files.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val mHolder = holder as StatusViewHolder
        Glide.with(context).load("file://" + files[position]).into(mHolder.ivImage)

        /**
         * Using Java class to know the type of selected file.
         */
        val type = URLConnection.guessContentTypeFromName(files[position])
        //For images
        if (type.startsWith("image")) {
            // Any MIME type starting with "image" hides the badge, and every other type shows it.
            mHolder.ivVideoIcon.visibility = View.GONE
        } else { //for videos
            // Both branches set visibility because holders are reused, so a badge left visible by
            // a video row would otherwise stay on an image row.
            mHolder.ivVideoIcon.visibility = View.VISIBLE
        }



    }

    /**
     * View Holder class to keep reference for each child
     */
    inner class StatusViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),View.OnClickListener {
        val ivImage: ImageView
        val ivVideoIcon: ImageView

        init {
            ivImage = itemView.findViewById(R.id.ivImage)
            ivVideoIcon = itemView.findViewById(R.id.ivVideoIcon)
            val displayMetrics = DisplayMetrics()
            (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
            val width = displayMetrics.widthPixels
            // Each thumbnail is half the screen wide, for two per row; on a 1080 px screen it is
            // 540 px wide and 540 + 0.4 × 540 = 756 px tall.
            ivImage.layoutParams.width = width / 2
            // Thumbnail is 40% taller than it is wide
            ivImage.layoutParams.height = ((width / 2).toFloat() + 0.4f * (width / 2).toFloat()).toInt()
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // adapterPosition is read when the tap happens, so the path comes from the item now
            // bound to this holder.
            val pos = adapterPosition
           val path=files[pos]
            onStatusClick.onItemClick(path,pos)
        }
    }

}
