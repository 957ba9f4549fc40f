/*
 * Keeps one wallpaper list shared across the process; Instance() creates it lazily under a class
 * lock and rechecks null inside, so racing first callers get the same object.
 */
package com.braderel.utility

import com.braderel.pojo.WallpaperData

// holds the list the wallpaper detail pager shows
class WallpaperSingleton {
    var wallpaperArrayList: ArrayList<WallpaperData> = ArrayList()

    companion object {
        @Volatile
        private var _instance: WallpaperSingleton? = null

        fun Instance(): WallpaperSingleton? {
            if (_instance == null) {
                synchronized(WallpaperSingleton::class.java) {
                    if (_instance == null) _instance = WallpaperSingleton()
                }
            }
            return _instance
        }
    }
}
