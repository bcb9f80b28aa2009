/*
 * DiffUtil callback for Work lists: an equal id marks the same item, and full equality decides
 * whether its contents changed.
 */
package com.quaveren.douniapp.ui.main

import androidx.recyclerview.widget.DiffUtil

import com.quaveren.douniapp.model.Work

internal class WorkDiffCallback : DiffUtil.ItemCallback<Work>() {
    override fun areItemsTheSame(oldItem: Work, newItem: Work): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: Work, newItem: Work): Boolean {
        return oldItem == newItem
    }

}
