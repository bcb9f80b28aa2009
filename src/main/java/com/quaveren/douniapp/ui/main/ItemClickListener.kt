/*
 * Callbacks for tapping the new-work tile, opening a work, or deleting one.
 */
package com.quaveren.douniapp.ui.main

import com.quaveren.douniapp.model.Work

interface ItemClickListener {
    fun onNewWorkClick()
    fun onItemClick(work:Work)
    fun onDelItemClick(work:Work)
}
