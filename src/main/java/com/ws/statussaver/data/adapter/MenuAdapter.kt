/*
 * RecyclerView adapter that lists MenuModel rows with a Glide-loaded icon, a title and an optional
 * subtitle. Each view holder listens for taps on its whole row and reports only the row position
 * to the OnMenuClick passed in, leaving the action to that listener.
 */
package com.ws.statussaver.data.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ws.statussaver.R
import com.ws.statussaver.data.model.MenuModel

class MenuAdapter(
    private val context: Activity,
    private val menuList: ArrayList<MenuModel>,
    private val onMenuClick: OnMenuClick
) :
    RecyclerView.Adapter<MenuAdapter.MenuViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.item_menu, parent, false)
        return MenuViewHolder(view)
    }

    override fun getItemCount(): Int {
        return menuList.size
    }

    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
        var model = menuList[position]
        Glide.with(context).load(model.icon).into(holder.ivIcon)
        holder.tvTitle.text = model.title
        holder.tvSubTitle.text = model.subTitle

        // Rows are recycled, so visibility is set in both branches; an empty subtitle is hidden so
        // the title stands alone instead of leaving a blank line.
        if (model.subTitle.isEmpty()) {
            holder.tvSubTitle.visibility = View.GONE
        } else {
            holder.tvSubTitle.visibility = View.VISIBLE
        }
    }

    inner class MenuViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val ivIcon: AppCompatImageView = view.findViewById(R.id.ivIcon)
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val tvSubTitle: TextView = view.findViewById(R.id.tvSubTitle)

        init {
            view.setOnClickListener(this)
        }

        /**
         * adapterPosition is read at click time, so it follows later moves in the list;
         * RecyclerView gives NO_POSITION (-1) while the row's position is pending.
         */
        override fun onClick(v: View?) {
            onMenuClick.onMenuItemClick(adapterPosition)
        }

    }

    interface OnMenuClick {
        fun onMenuItemClick(position: Int)
    }
}
