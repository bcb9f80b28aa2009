/*
 * Spaces RecyclerView items horizontally by 12dp in total, split between the two sides of each
 * item.
 */
package com.quaveren.douniapp.ui.edit

import android.content.res.Resources
import android.graphics.Rect
import androidx.recyclerview.widget.RecyclerView

class Decoration : RecyclerView.ItemDecoration() {
    /**
     * 12dp converted to pixels and rounded; for example, a density of 2.75 gives 33.5, which
     * becomes 33 and then 16 per side.
     */
    private val margin: Int = (Resources.getSystem().displayMetrics.density * 12 + .5f).toInt()

    override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
        outRect.set(margin / 2, 0, margin / 2, 0)
    }
}
