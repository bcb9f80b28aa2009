/*
 * Shows templates as circular images loaded from the app's assets, and reports taps. ListAdapter
 * diffs each submitted list with TemplateDiffCallback. Each ViewHolder gets the adapter, so its
 * click listener can look up the Template at its current position and pass both to listener.
 * onBindViewHolder needs the root view of item_template to be a CircleImageView.
 */
package com.quaveren.douniapp.ui.edit

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.quaveren.douniapp.R
import com.quaveren.douniapp.model.Template
import de.hdodenhof.circleimageview.CircleImageView

class TemplateListAdapter(val listener: (Int, Template) -> Unit)
    : ListAdapter<Template, TemplateListAdapter.ViewHolder>(TemplateDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateListAdapter.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val itemView = inflater.inflate(R.layout.item_template, parent, false)
        // The adapter is passed in so the holder can reach listener and getItem.
        return ViewHolder(itemView, this)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val template = getItem(position)
        (holder.itemView as CircleImageView).apply {
            Glide.with(this)
                .load(Uri.parse("file:///android_asset/templates/${template.icon}"))
                .into(this)
        }
    }


    class ViewHolder(itemView: View, adapter: TemplateListAdapter)
        : RecyclerView.ViewHolder(itemView) {

        init {
            itemView.setOnClickListener {
                // layoutPosition is read when the click happens, not when the item is bound, so it
                // follows later list changes.
                adapter.listener(layoutPosition, adapter.getItem(layoutPosition))
            }
        }


    }
}
