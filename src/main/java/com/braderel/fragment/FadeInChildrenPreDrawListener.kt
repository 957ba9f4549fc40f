/*
 * One-shot pre-draw hook that fades in the RecyclerView's attached children, each over 500 ms,
 * with starts staggered 50 ms apart.
 */
package com.braderel.fragment

import android.view.ViewTreeObserver
import androidx.recyclerview.widget.RecyclerView

internal class FadeInChildrenPreDrawListener (
    private val recyclerView: RecyclerView

) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        // Removed first so the fade runs for a single frame only. Returning true lets that frame
        // draw.
        recyclerView.viewTreeObserver.removeOnPreDrawListener(this)
        val childCount = recyclerView.childCount
        for (i in 0 until childCount) {
            val child = recyclerView.getChildAt(i)
            child.alpha = 0f
            val animator = child.animate()
            animator.alpha(1f)
            animator.duration = 500L
            // For example, child 3 starts 150 ms after the first.
            animator.startDelay = (i * 50).toLong()
            animator.start()
        }
        return true
    }

}
