package com.braderel.fragment

import android.view.ViewTreeObserver
import androidx.recyclerview.widget.RecyclerView

internal class FadeInChildrenPreDrawListener (
    private val recyclerView: RecyclerView

) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        recyclerView.viewTreeObserver.removeOnPreDrawListener(this)
        val childCount = recyclerView.childCount
        for (i in 0 until childCount) {
            val v = recyclerView.getChildAt(i)
            v.alpha = 0f
            val animatorSet = v.animate()
            animatorSet.alpha(1f)
            animatorSet.duration = 500.toLong()
            animatorSet.startDelay = (i * 50).toLong()
            animatorSet.start()
        }
        return true
    }

}
