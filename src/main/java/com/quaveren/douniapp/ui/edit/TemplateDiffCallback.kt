package com.quaveren.douniapp.ui.edit

import androidx.recyclerview.widget.DiffUtil

import com.quaveren.douniapp.model.Template

internal class TemplateDiffCallback : DiffUtil.ItemCallback<Template>() {
    /**
     * Templates match by name; contents compare with Template's equality.
     */
    override fun areItemsTheSame(oldItem: Template, newItem: Template): Boolean {
        return oldItem.name == newItem.name
    }

    override fun areContentsTheSame(oldItem: Template, newItem: Template): Boolean {
        return oldItem == newItem
    }

}
