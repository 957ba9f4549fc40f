/*
 * Fills a RecyclerView grid from one list of entries, where each entry's integer type picks its
 * row: type 0 is a promo banner, Consts.VIEW_TYPE_PROGRESS is a loading row, and any other value
 * inflates a wallpaper tile. getItemViewType hands the type to onCreateViewHolder, which picks the
 * layout, and onBindViewHolder then fills that row by the same type, so the type values must agree
 * across all three. addLoadingView and removeLoadingView change the caller's list in place around
 * a page load. A tapped wallpaper is reported by position to the listener set through
 * setOnClickAdapter.
 */
package com.braderel.adapter

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.braderel.R
import com.braderel.pojo.WallpaperData
import com.braderel.utility.Consts

/**
 * The list is kept as the passed reference, so entries added or removed here are seen by the
 * caller, and changes the caller makes show up on the next notify.
 */
class WallpaperAdapter(
    private var wallpaperData: ArrayList<WallpaperData>,
    private var context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Stays null until setOnClickAdapter is called, and wallpaper taps before that do nothing.
     */
    private var onClickWallpaper: OnClickWallpaper? = null
    private val lastPosition = -1
    var isLoading = false
    var itemLoading: WallpaperData = WallpaperData()

    init {
        // Marks this placeholder entry with type 2 once, at construction.
        itemLoading.type = 2
    }

    override fun getItemCount(): Int {
        return wallpaperData.size
    }

    override fun getItemViewType(position: Int): Int {
        // The entry's own type is used as the view type, so onCreateViewHolder receives the same
        // number for this position.
        return wallpaperData[position].type
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = wallpaperData[position]
        if (wallpaperData[position].type == 0) {
            val bannerHolder = holder as BannerViewHolder
            // A type 0 entry must carry a modelBanner, or each !! here throws.
            Glide.with(context).load(item.modelBanner!!.imagePath).into(bannerHolder.itemView.findViewById<ImageView>(
                R.id.imglogo
            ))
            bannerHolder.itemView.findViewById<TextView>(R.id.txtTitle).text = item.modelBanner!!.title
            bannerHolder.itemView.findViewById<TextView>(R.id.txtdesc).text = item.modelBanner!!.descTitle
            bannerHolder.itemView.findViewById<ConstraintLayout>(R.id.cljson).setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    // The banner counts as a web link only when its identifier equals
                    // Consts.LINK_ID and the link is neither null nor the literal text "null". Any
                    // other banner is opened as an app page in the store.
                    if (item.modelBanner!!.modelIdentifier == Consts.LINK_ID && item.modelBanner!!.link != null && !item.modelBanner!!.link.equals("null")) {
                        if (!(item.modelBanner!!.link!!.startsWith("http://") || item.modelBanner!!.link!!.startsWith("https://"))) {
                            item.modelBanner!!.link = "http://" + item.modelBanner!!.link
                        }
                        val uri = Uri.parse(item.modelBanner!!.link)
                        val i = Intent(Intent.ACTION_VIEW, uri)
                        context.startActivity(i)
                    } else {
                        try {
                            // The market: scheme is tried first. If no installed app handles it,
                            // ActivityNotFoundException falls through to the web store URL below.
                            val uri = Uri.parse("market://details?id=" + item.modelBanner!!.packageId)
                            val i = Intent(Intent.ACTION_VIEW, uri)
                            // NO_HISTORY keeps the store screen out of the back stack, and
                            // NEW_DOCUMENT with MULTIPLE_TASK opens it as a separate task.
                            i.addFlags(
                                Intent.FLAG_ACTIVITY_NO_HISTORY or
                                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                            )
                            context.startActivity(i)
                        } catch (e: ActivityNotFoundException) {
                            val uri = Uri.parse("https://play.google.com/store/apps/details?id=" + item.modelBanner!!.packageId)
                            val i = Intent(Intent.ACTION_VIEW, uri)
                            i.addFlags(
                                Intent.FLAG_ACTIVITY_NO_HISTORY or
                                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                            )
                            context.startActivity(i)
                        }
                    }
                }
            })
        } else if (wallpaperData[position].type == 1) {
            val holderItem = holder as WallpaperViewHolder
            // Outer grid columns get a wider margin than the inner ones
            val layoutParams = holderItem.itemView.findViewById<ConstraintLayout>(R.id.layoutMain)
                .layoutParams as GridLayoutManager.LayoutParams
            // Branch for a banner followed by a type 3 entry. Parity stands for the column of a
            // two-column grid, so even positions get 21dp at the start and 11dp at the end (left
            // column), and odd positions get the reverse.
            if (wallpaperData[0].type == 0 && wallpaperData.size > 1 && wallpaperData[1].type == 3) {
                if (position % 2 == 0) {
                    layoutParams.marginStart = dpToPx(21, context)
                } else {
                    layoutParams.marginStart = dpToPx(11, context)
                }
                // Top and bottom margins are always 11dp, whichever branch runs.
                layoutParams.topMargin = dpToPx(11, context)
                if (position % 2 == 1) {
                    layoutParams.marginEnd = dpToPx(21, context)
                } else {
                    layoutParams.marginEnd = dpToPx(11, context)
                }
                layoutParams.bottomMargin = dpToPx(11, context)
                // Writing the params back asks for a new layout with the changed margins.
                holderItem.itemView.findViewById<ConstraintLayout>(R.id.layoutMain)
                    .setLayoutParams(layoutParams)
            } else if (wallpaperData[0].type == 0) {
                // With a banner at 0 and no type 3 after it, the columns flip: position 1 gets
                // start 21, end 11 (left), and position 2 gets start 11, end 21 (right).
                if (position % 2 == 1 || position == 0) {
                    layoutParams.marginStart = dpToPx(21, context)
                } else {
                    layoutParams.marginStart = dpToPx(11, context)
                }
                layoutParams.topMargin = dpToPx(11, context)
                if (position % 2 == 0) {
                    layoutParams.marginEnd = dpToPx(21, context)
                } else {
                    layoutParams.marginEnd = dpToPx(11, context)
                }
                layoutParams.bottomMargin = dpToPx(11, context)
                holderItem.itemView.findViewById<ConstraintLayout>(R.id.layoutMain)
                    .setLayoutParams(layoutParams)
            } else if (wallpaperData[0].type == 3) {
                // A type 3 entry at position 0 uses the same parity as the banner case, with odd
                // positions in the left column.
                if (position % 2 == 1 || position == 0) {
                    layoutParams.marginStart = dpToPx(21, context)
                } else {
                    layoutParams.marginStart = dpToPx(11, context)
                }
                layoutParams.topMargin = dpToPx(11, context)
                if (position % 2 == 0) {
                    layoutParams.marginEnd = dpToPx(21, context)
                } else {
                    layoutParams.marginEnd = dpToPx(11, context)
                }
                layoutParams.bottomMargin = dpToPx(11, context)
                holderItem.itemView.findViewById<ConstraintLayout>(R.id.layoutMain)
                    .setLayoutParams(layoutParams)
            } else {
                // Shifted parity in the fallback case. Position 0: (0-1)%2 is -1 in Kotlin, giving
                // start 21 and end 11. Position 1 gets start 11 and end 21, and position 2 gets
                // start 21 and end 11, so even positions land in the left column.
                if ((position - 1) % 2 == 1 || position == 0) {
                    layoutParams.marginStart = dpToPx(21, context)
                } else {
                    layoutParams.marginStart = dpToPx(11, context)
                }
                layoutParams.topMargin = dpToPx(11, context)
                if ((position - 1) % 2 == 0) {
                    layoutParams.marginEnd = dpToPx(21, context)
                } else {
                    layoutParams.marginEnd = dpToPx(11, context)
                }
                layoutParams.bottomMargin = dpToPx(11, context)
                holderItem.itemView.findViewById<ConstraintLayout>(R.id.layoutMain)
                    .setLayoutParams(layoutParams)
            }
            // Loads the wallpaper image into the tile on each bind.
            Glide.with(context).load(item.wallpaperImage)
                .into(holderItem.itemView.findViewById<ImageView>(R.id.imgWallpaper))
            holderItem.itemView.findViewById<ImageView>(R.id.imgWallpaper).setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    if (onClickWallpaper != null) {
                        // Passes the position captured at bind time, which is an index into the
                        // shared list.
                        onClickWallpaper!!.onItemClicked(position)
                    }
                }
            })
        } else if (wallpaperData[position].type != 3 && wallpaperData[position].type == Consts.VIEW_TYPE_PROGRESS) {
            // A loading row has nothing to bind and is shown as inflated.
            val holderItem = holder as LoadingTypeViewHolder
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Type 0 and the progress type get their own layouts, and every other type, including 1
        // and 3, gets wallpaper_list.
        if (viewType == 0) {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.promo_banner, parent, false)
            return BannerViewHolder(v)
        } else if (viewType == Consts.VIEW_TYPE_PROGRESS) {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.loading_item, parent, false)
            return LoadingTypeViewHolder(v)
        } else {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.wallpaper_list, parent, false)
            return WallpaperViewHolder(v)
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        // Stops any animation still running on the row, so it does not carry over when the view is
        // reused.
        holder.itemView.clearAnimation()
    }

    class WallpaperViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    class BannerViewHolder(view: View) : RecyclerView.ViewHolder(view)
    class RateTypeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    class LoadingTypeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    fun addLoadingView() {
        /**
         * Handler() binds to the calling thread's Looper, so the caller must be on a Looper
         * thread. The list change and notify are deferred to a later message on that thread.
         */
        Handler().post(object : Runnable {
            override fun run() {
                // Consts.progressItem must be set before this runs, or the !! throws.
                wallpaperData.add(Consts.progressItem!!)
                // The new row sits at the last index: a list of 20 becomes 21, so one item is
                // inserted at index 20.
                notifyItemRangeInserted(wallpaperData.size - 1, 1)
                // Also marks that same index as changed.
                notifyItemRangeChanged(wallpaperData.size - 1, 1)
            }
        })
    }

    fun removeLoadingView() {
        // An empty list is left alone with no notify. Otherwise only a trailing progress entry is
        // removed, and the whole list is redrawn either way.
        if (wallpaperData.size != 0) {
            if (wallpaperData[wallpaperData.size - 1].type == Consts.VIEW_TYPE_PROGRESS) {
                wallpaperData.removeAt(wallpaperData.size - 1)
            }
            notifyDataSetChanged()
        }
    }

    fun setOnClickAdapter(onClickWallpaper: OnClickWallpaper) {
        // Holds one listener, and each call replaces the one before.
        this@WallpaperAdapter.onClickWallpaper = onClickWallpaper
    }

    interface OnClickWallpaper {
        /**
         * The position is the bind-time index into the adapter's list.
         */
        fun onItemClicked(position: Int)
        fun onRateItemClicked(position: Int)
    }

    /**
     * Scales by the display density and truncates: 21dp at density 2.625 gives 55.125, which
     * becomes 55px.
     */
    fun dpToPx(dp: Int, context: Context): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            context.resources.displayMetrics
        ).toInt()
    }
}
