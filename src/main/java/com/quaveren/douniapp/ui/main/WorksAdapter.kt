/*
 * Shows works in a RecyclerView. The item at position 0 is always drawn with a fixed cover and
 * label, and its own fields go unused; every other row shows the work's src image and its id
 * formatted as a date. ListAdapter uses WorkDiffCallback to update rows. The edit flag is read in
 * two places: binding shows delete buttons on rows after the first, and ViewHolder ignores row
 * clicks while it is on. ViewHolder sends clicks to the given ItemClickListener as delete, open or
 * new-work events.
 */
package com.quaveren.douniapp.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.quaveren.douniapp.R
import com.quaveren.douniapp.model.Work
import com.quaveren.douniapp.view.roundedimageview.RoundedImageView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class WorksAdapter(private val itemClickListener: ItemClickListener) :
    ListAdapter<Work, WorksAdapter.ViewHolder>(WorkDiffCallback()) {

    private var mEditMode = false
    /**
     * Locale.US keeps the digits in the yyyy-MM-dd form on any device locale.
     */
    private val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_work, parent, false)
        return ViewHolder(view, itemClickListener, this)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = getItem(position)
        with(holder.itemView) {
            val delBtn: ImageButton = findViewById(R.id.btn_del)
            // INVISIBLE rather than GONE keeps the button's space, so rows keep the same layout
            // when edit mode toggles.
            delBtn.visibility = if (inEditMode() && position > 0) View.VISIBLE else View.INVISIBLE
            // Position 0 is the "new work" entry
            val resourceId: Any? = if (position > 0) {
                data.src
            } else {
                R.drawable.newzp_bg
            }
            // dontAnimate stops a fade on recycled rows when their cover is reloaded.
            Glide.with(context).load(resourceId).apply(RequestOptions().dontAnimate())
                .into(findViewById<RoundedImageView>(R.id.cover))
            findViewById<TextView>(R.id.tv_name).text = if (position > 0) {
                getWorkName(data)
            } else {
                "+新建作品"
            }
        }
    }

    private fun getWorkName(item: Work): String {
        // The id is read as epoch milliseconds and shown in the device's default time zone; for
        // example, 86400000 gives 1970-01-02 in UTC.
        return simpleDateFormat.format(Date(item.id))
    }

    fun changeMode() {
        mEditMode = !mEditMode
        // Every row is rebound because each row's delete button visibility depends on the flag.
        notifyDataSetChanged()
    }

    fun inEditMode(): Boolean {
        return mEditMode
    }

    /**
     * Keeps the adapter so click handlers can read the current item and edit mode when the click
     * happens.
     */
    class ViewHolder(
        itemView: View,
        itemClickListener: ItemClickListener,
        private val worksAdapter: WorksAdapter
    ) : RecyclerView.ViewHolder(itemView), ItemClickListener by itemClickListener {

        /**
         * Listeners are set once per holder; layoutPosition is read at click time, so a recycled
         * holder acts on its current row.
         */
        init {
            itemView.findViewById<ImageButton>(R.id.btn_del).setOnClickListener {
                itemClickListener.onDelItemClick(worksAdapter.getItem(layoutPosition))
            }
            itemView.setOnClickListener {
                if (worksAdapter.inEditMode()) {
                    return@setOnClickListener
                }
                if (layoutPosition != 0) {
                    itemClickListener.onItemClick(worksAdapter.getItem(layoutPosition))
                } else {
                    itemClickListener.onNewWorkClick()
                }
            }
        }
    }
}
