/*
 * Single no-argument callback, onLoadMore, for implementers to handle.
 */
package com.braderel.listner

interface OnLoadMoreListener {
    fun onLoadMore()
}
