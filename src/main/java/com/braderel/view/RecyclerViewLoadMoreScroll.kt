/*
 * Triggers paging for a grid list: on each downward scroll it compares the last visible position
 * with the item count and calls the load-more listener once the end is within five items. The
 * isLoading flag then blocks further calls until the owner calls setLoaded after the page arrives,
 * so call setLoaded on failure too, or loading stops for good.
 */
package com.braderel.view

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.braderel.listner.OnLoadMoreListener

// asks for the next page once, when scrolling down brings the end of the list near
class RecyclerViewLoadMoreScroll(private val layoutManager: GridLayoutManager) : RecyclerView.OnScrollListener() {
    private val visibleThreshold = 5
    private var isLoading = false
    private var onLoadMoreListener: OnLoadMoreListener? = null

    fun setOnLoadMoreListener(listener: OnLoadMoreListener) {
        onLoadMoreListener = listener
    }

    fun setLoaded() {
        isLoading = false
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        if (dy <= 0 || isLoading) return
        val totalItemCount = layoutManager.itemCount
        val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
        // With 40 items and last visible position 35, 35 + 5 >= 40, so loading starts. With 34 it
        // waits. An empty list never triggers.
        if (totalItemCount > 0 && lastVisibleItem + visibleThreshold >= totalItemCount) {
            isLoading = true
            onLoadMoreListener?.onLoadMore()
        }
    }
}
