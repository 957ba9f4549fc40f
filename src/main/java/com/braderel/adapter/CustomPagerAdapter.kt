/*
 * Supplies one WallpaperDetailFragment per wallpaper to a fragment pager, leaving a trailing
 * progress marker entry out of the page count.
 */
package com.braderel.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.braderel.fragment.WallpaperDetailFragment
import com.braderel.pojo.WallpaperData
import com.braderel.utility.Consts

import java.util.ArrayList

class CustomPagerAdapter
    (
        fm: FragmentManager,
        var wallpaperList: ArrayList<WallpaperData>
    ) : FragmentPagerAdapter(fm) {

    override fun getCount(): Int {
        // A trailing progress item is not shown as a page
        return if (wallpaperList.isNotEmpty() && wallpaperList[wallpaperList.size - 1].type == Consts.VIEW_TYPE_PROGRESS) {
            // Example: 11 entries whose last is a progress item give 10 pages; an empty list gives
            // 0.
            wallpaperList.size - 1
        } else {
            wallpaperList.size
        }
    }

    override fun getItem(position: Int): Fragment {
        // The pager asks only for positions below getCount, so a trailing progress entry never
        // reaches createInstance.
        return WallpaperDetailFragment.createInstance(wallpaperList[position])
    }

}
