/*
 * A RecyclerView adapter that shows a list mixing promo banner rows (type 0) with saved wallpaper
 * tiles, inflating a different layout for each type. Tapping a banner opens a web link or a store
 * page. Taps and long presses on a wallpaper are passed to the registered listeners with the bound
 * position. Selection is kept in a SparseBooleanArray keyed by position: binding reads it to show
 * the check overlay, and the selection methods change it and then ask RecyclerView to rebind.
 */
package com.braderel.adapter

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.util.SparseBooleanArray
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.net.Uri
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.braderel.R
import com.braderel.pojo.WallpaperData
import com.braderel.utility.Consts
import kotlinx.android.synthetic.main.adapter_item_saved.view.*
import kotlinx.android.synthetic.main.promo_banner.view.*

class SavedWallpaperAdapter(
    private var wallpaperData: ArrayList<WallpaperData>,
    private var context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Holds the last position passed to toggleSelection, and stays -1 until that is first called.
    private var currentSelectedIndex = -1
    // Keys are adapter positions. A selected position is stored as true and an unselected one is
    // removed, so size() equals the number of selected items.
    private val selectedPositions = SparseBooleanArray()
    private var onItemLongClickListener: OnItemLongClickListener? = null
    private var onClickWallpaper: OnClickWallpaper? = null

    interface OnClickWallpaper {
        fun onItemClicked(position: Int)
    }

    fun setOnClickAdapter(onClickAdapter: OnClickWallpaper) {
        onClickWallpaper = onClickAdapter
    }

    interface OnItemLongClickListener {
        fun onItemLongClick(position: Int)
    }

    fun setOnItemLongClickListener(onItemLongClickListener: OnItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener
    }

    override fun getItemViewType(position: Int): Int {
        // The item's own type field picks the layout: 0 gives a banner, and any other value gives
        // a wallpaper tile.
        return wallpaperData[position].type
    }

    override fun getItemId(position: Int): Long {
        // Each id comes from the item's hashCode, so two items with equal hash codes would get the
        // same id.
        return wallpaperData[position].hashCode().toLong()
    }

    init {
        // With stable ids, RecyclerView can pair views with items by getItemId when selectAll or
        // clearSelections call notifyDataSetChanged.
        setHasStableIds(true)
    }

    override fun getItemCount(): Int {
        return wallpaperData.size
    }

    class BannerViewHolder(view: View) : RecyclerView.ViewHolder(view)
    class WallpaperViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        /**
         * Only viewType 0 inflates the banner layout; every other type gets the saved-tile layout.
         */
        return if (viewType == 0) {
            val bannerHomeView = LayoutInflater.from(parent.context).inflate(
                R.layout.promo_banner, parent, false
            )
            BannerViewHolder(bannerHomeView)
        } else {
            val wallpaperView =
                LayoutInflater.from(parent.context).inflate(
                    R.layout.adapter_item_saved,
                    parent, false
                )
            WallpaperViewHolder(wallpaperView)
        }
    }

    // Scales dp by the screen density and cuts off the fraction, so 21 dp at density 2.625 gives
    // 55.125, which becomes 55 px.
    fun dpToPx(dp: Int, context: Context): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            context.resources.displayMetrics
        ).toInt()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (wallpaperData[position].type == 0) {
            val data = wallpaperData[position]
            val bannerHolder = holder as BannerViewHolder
            // A banner row must carry modelBanner; each !! here throws if it is null.
            Glide.with(context).load(data.modelBanner!!.imagePath)
                .into(bannerHolder.itemView.imglogo)

            bannerHolder.itemView.txtTitle.text = data.modelBanner!!.title
            bannerHolder.itemView.txtdesc.text = data.modelBanner!!.descTitle

            bannerHolder.itemView.cljson.setOnClickListener {

                // The link branch runs only when the identifier equals Consts.LINK_ID and the link
                // is neither null nor the exact text "null". Every other case opens the store page
                // for packageId.
                if (data.modelBanner!!.modelIdentifier == Consts.LINK_ID && data.modelBanner!!.link != null && !data.modelBanner!!.link.equals(
                        "null",
                        ignoreCase = false
                    )
                ) {

                    if (!data.modelBanner!!.link!!.startsWith("http://") && !data.modelBanner!!.link!!.startsWith(
                            "https://"
                        )
                    ) {
                        data.modelBanner!!.link = "http://" + data.modelBanner!!.link
                    }
                    val browserIntent =
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(data.modelBanner!!.link)
                        )
                    context.startActivity(browserIntent)
                } else {
                    try {
                        val marketIntent =
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + data.modelBanner!!.packageId)
                            )
                        // NO_HISTORY keeps the store screen off the back stack once the user
                        // leaves it. NEW_DOCUMENT with MULTIPLE_TASK opens it in its own task.
                        marketIntent.addFlags(
                            Intent.FLAG_ACTIVITY_NO_HISTORY or
                                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                        )
                        context.startActivity(marketIntent)
                    } catch (anfe: ActivityNotFoundException) {
                        val goToMarket = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=${data.modelBanner!!.packageId}")
                        ).addFlags(
                            Intent.FLAG_ACTIVITY_NO_HISTORY or
                                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                        )
                        context.startActivity(goToMarket)
                    }

                }
            }
        } else {
            val data = wallpaperData[position]
            val wallpaperHolder = holder as WallpaperViewHolder
            val layoutParams =
                wallpaperHolder.itemView.layoutMainSaved.layoutParams as GridLayoutManager.LayoutParams
            // Column parity in the two-column grid, used to pick outer and inner margins
            var indexing =
                if (wallpaperData[0].type == 0) position else position - 1
            indexing %= 2
            // With no banner at index 0, position 0 gives (0 - 1) % 2 = -1 in Kotlin, so the
            // position == 0 check is what gives the first tile its 21 dp start margin.
            if (indexing == 1 || position == 0) {
                layoutParams.marginStart = dpToPx(21, context)
            } else {
                layoutParams.marginStart = dpToPx(11, context)
            }
            layoutParams.topMargin = dpToPx(11, context)
            // With a banner first, position 2 has parity 0 and gets start 11 and end 21 (right
            // column), while position 1 gets start 21 and end 11 (left column).
            if (indexing == 0) {
                layoutParams.marginEnd = dpToPx(21, context)
            } else {
                layoutParams.marginEnd = dpToPx(11, context)
            }
            layoutParams.bottomMargin = dpToPx(11, context)
            // All four margins are set on every bind because recycled holders move between
            // columns, and setting layoutParams again makes the view lay out with them.
            wallpaperHolder.itemView.layoutMainSaved.layoutParams = layoutParams
            Glide.with(context).load(data.wallpaperImage)
                .into(wallpaperHolder.itemView.imgSavedWallpaper)

            // Recycled views keep the state from their last bind, so the activated flag and the
            // overlay are reset from the selection map each time.
            wallpaperHolder.itemView.isActivated = selectedPositions[position, false]
            if (selectedPositions[position, false]) {
                wallpaperHolder.itemView.layout_checked.visibility = View.VISIBLE
            } else {
                wallpaperHolder.itemView.layout_checked.visibility = View.GONE
            }

            wallpaperHolder.itemView.imgSavedWallpaper.setOnClickListener {
                // The position is the one captured when this row was bound.
                onClickWallpaper?.onItemClicked(position)
            }

            wallpaperHolder.itemView.imgSavedWallpaper.setOnLongClickListener {
                onItemLongClickListener?.onItemLongClick(position)
                // Returning true consumes the long press, so no ordinary click follows it.
                return@setOnLongClickListener true
            }
        }
    }

    val selectedItemCount: Int
        get() = selectedPositions.size()

    val selectedItems: List<Int>
        get() {
            // SparseBooleanArray keeps its keys in ascending order, so the returned positions are
            // sorted.
            val items = ArrayList<Int>(selectedPositions.size())
            for (i in 0 until selectedPositions.size()) {
                items.add(selectedPositions.keyAt(i))
            }
            return items
        }

    fun toggleSelection(pos: Int) {
        currentSelectedIndex = pos
        if (selectedPositions[pos, false]) {
            selectedPositions.delete(pos)
        } else {
            selectedPositions.put(pos, true)
        }
        // Rebinds only this row so that its overlay matches the new state.
        notifyItemChanged(pos)
    }

    fun selectAll() {

        // Index 0 is skipped only when the promo flag is on and the first item is a banner. For
        // example, 5 items with a banner first select positions 1 to 4, a count of 4.
        var i = if (Consts.IS_PROMO_AVAILABLE && wallpaperData.firstOrNull()?.type == 0) {
            1
        } else {
            0
        }
        while (i < itemCount) {
            selectedPositions.put(i, true)
            i++
        }
        // Every row is rebound so that all the check overlays appear.
        notifyDataSetChanged()
    }

    fun clearSelections() {
        // Clearing and then rebinding every row hides all the overlays. currentSelectedIndex keeps
        // its last value.
        selectedPositions.clear()
        notifyDataSetChanged()
    }


}
