/*
 * Mutable property reference to CollectionFragment.wallpaperAdapter bound to one fragment; get
 * reads the field and set writes it.
 */
package com.braderel.fragment

import com.braderel.adapter.WallpaperAdapter
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class WallpaperAdapterPropertyReference(fragment: CollectionFragment) : MutablePropertyReference0Impl(fragment, CollectionFragment::class.java, "wallpaperAdapter", "getWallpaperAdapter()Lcom/braderel/adapter/WallpaperAdapter;", 0) {
    override fun get(): Any? {
        return (receiver as CollectionFragment).wallpaperAdapter
    }

    /**
     * The cast makes a null value or a value of another type throw.
     */
    override fun set(value: Any?) {
        (receiver as CollectionFragment).wallpaperAdapter = value as WallpaperAdapter
    }
}
