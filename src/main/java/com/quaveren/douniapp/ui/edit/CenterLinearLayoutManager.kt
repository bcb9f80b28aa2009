/*
 * Layout manager whose requested smooth scrolls go through CenterSmoothScroller, and whose
 * horizontal scrolling can be switched off with a flag.
 */
package com.quaveren.douniapp.ui.edit

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class CenterLinearLayoutManager(context: Context, orientation: Int = RecyclerView.HORIZONTAL, reverseLayout: Boolean = false): LinearLayoutManager(context, orientation, reverseLayout) {


    override fun smoothScrollToPosition(
        recyclerView: RecyclerView?,
        state: RecyclerView.State?,
        position: Int
    ) {
        val linearSmoothScroller =
            CenterSmoothScroller(recyclerView!!.context)
        linearSmoothScroller.targetPosition = position
        startSmoothScroll(linearSmoothScroller)
    }

    /**
     * While true, canScrollHorizontally returns false, so the RecyclerView stops scrolling along
     * the horizontal axis.
     */
    var lock = false
    override fun canScrollHorizontally(): Boolean {
        return super.canScrollHorizontally() && !lock
    }
}
