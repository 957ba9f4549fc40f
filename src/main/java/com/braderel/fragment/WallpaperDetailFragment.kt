/*
 * Pages are built through createInstance, which stores the WallpaperData in the arguments bundle.
 * onCreateView reads it back and starts a Glide load into the page's ImageView. Glide.with(this)
 * ties the request to this fragment's lifecycle. The progress bar stays visible until the listener
 * reports success or failure; both callbacks return false, so Glide still sets the image or the
 * error drawable itself.
 */
package com.braderel.fragment

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.braderel.R
import com.braderel.pojo.WallpaperData

/**
 * One page of the detail pager. It shows the wallpaper's original image: a URL for a collection
 * item, a file path for a saved one (Glide loads both from the string).
 */
class WallpaperDetailFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_wallpaper_detail, container, false)
        // requireArguments throws when no arguments were set. The cast throws if the extra is
        // missing or of another type.
        val wallpaperData = requireArguments().getSerializable(ARG_WALLPAPER_DATA) as WallpaperData
        val progress = v.findViewById<ProgressBar>(R.id.progressWallpaperDetail)
        Glide.with(this).load(wallpaperData.wallpaperOrignalImage)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                    progress.visibility = View.GONE
                    // Returning false leaves the failure to Glide's normal handling. Only the
                    // spinner is hidden here.
                    return false
                }

                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    progress.visibility = View.GONE
                    // Returning false lets Glide put the drawable into the ImageView itself.
                    return false
                }
            })
            .into(v.findViewById<ImageView>(R.id.imgWallpaperDetail))
        return v
    }

    companion object {
        /**
         * Key shared by createInstance and onCreateView.
         */
        private const val ARG_WALLPAPER_DATA = "wallpaper_data"

        fun createInstance(wallpaperData: WallpaperData): WallpaperDetailFragment {
            val fragment = WallpaperDetailFragment()
            fragment.arguments = Bundle().apply { putSerializable(ARG_WALLPAPER_DATA, wallpaperData) }
            return fragment
        }
    }
}
