/*
 * Pager adapter that shows each file path in files as a full-page preview loaded by Glide from a
 * file URI. Each page inflates its own layout, and the type guessed from the file name decides
 * whether a play icon appears; tapping it opens VideoActivity with the path under the "path"
 * extra. Pages are keyed by their root view, so instantiateItem, destroyItem and isViewFromObject
 * all work on that same object.
 */
package com.ws.statussaver.data.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.ws.statussaver.R
import com.ws.statussaver.ui.activity.VideoActivity
import java.net.URLConnection

class FileViewAdapter(private val context: Context, private val files: ArrayList<String>) : PagerAdapter() {
    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as View)
    }

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val modelObject = files[position]
        val inflater = LayoutInflater.from(context)
        // Guessed from the file name's extension only, e.g. a.jpg gives image/jpeg and a.mp4 gives
        // video/mp4; any type not starting with image gets the play icon.
        val mimeType = URLConnection.guessContentTypeFromName(modelObject)
        val layout = inflater.inflate(R.layout.fragment_image, collection, false)

        val ivImage = layout.findViewById<ImageView>(R.id.ivImage)
        val ivVideoIcon = layout.findViewById<ImageView>(R.id.ivVideoIcon)
        Glide.with(context).load("file://$modelObject").into(ivImage)

        if(!mimeType.startsWith("image")){
            ivVideoIcon.visibility = View.VISIBLE
        }else{
            ivVideoIcon.visibility = View.GONE
        }

        // The type is checked again on click, though the icon is only visible for non-image files.
        ivVideoIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!mimeType.startsWith("image")){
                    context.startActivity(
                        Intent(
                            context,
                            VideoActivity::class.java
                        ).putExtra("path", modelObject)
                    )
                }
            }
        })

        collection.addView(layout)
        return layout
    }

    override fun getCount(): Int {
        return files.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Identity match works because instantiateItem returns the inflated layout itself as the
        // page key.
        return view === `object`
    }
}
