/*
 * Shows a two-column grid of wallpapers: it first fills the grid from a cached JSON response in
 * StoreUserData, then reloads it page by page through GetWallpaperList. One list,
 * wallpaperDataList, backs the WallpaperAdapter and is also handed to WallpaperSingleton, and
 * changes to it are followed by adapter notify calls. Non-premium users get a promo banner at
 * index 0, which getJsonData picks from banners for apps that aren't installed and keeps in
 * Consts. A load-more scroll listener raises PAGE_COUNTER, while pull-to-refresh and a
 * connectivity broadcast reset it to 1 and reload. Scrolling changes the host activity's app bar
 * elevation, and item clicks open SavedWallpaperDetailActivity.
 */
package com.braderel.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.braderel.R
import com.braderel.activity.MainActivity
import com.braderel.activity.SavedWallpaperDetailActivity
import com.braderel.adapter.WallpaperAdapter
import com.braderel.base.MyApplication
import com.braderel.listner.OnLoadMoreListener
import com.braderel.model.AppUpdateJson
import com.braderel.model.GetWallpaperList
import com.braderel.pojo.UpdateData
import com.braderel.pojo.WallpaperData
import com.braderel.utility.Consts
import com.braderel.utility.NetworkConnectivity
import com.braderel.utility.StoreUserData
import com.braderel.utility.Utils
import com.braderel.utility.WallpaperSingleton
import com.braderel.view.RecyclerViewLoadMoreScroll
import org.json.JSONObject
import java.util.Random

/**
 * Calls must come in order: onAttach sets reqActivity, onCreateView inflates v and runs initView,
 * and the other methods use the views and adapter that initView creates.
 */
class CollectionFragment : Fragment() {

    lateinit var v: View

    var toolbar: Toolbar? = null

    lateinit var reqActivity: Activity
    lateinit var txtNoData: TextView
    lateinit var recyclerWallpaper: RecyclerView
    lateinit var swipetoRefreshWallpaper: SwipeRefreshLayout
    internal lateinit var wallpaperAdapter: WallpaperAdapter
    lateinit var scrollListener: RecyclerViewLoadMoreScroll

    private lateinit var arrPromoallBanner: ArrayList<WallpaperData>
    private lateinit var mLayoutManager: GridLayoutManager

    /**
     * Candidates for the promo slot: banners with no packageId, or whose package isn't installed
     * on the device.
     */
    var promobannerRandomList: ArrayList<WallpaperData> = ArrayList()
    private var arrUpdateList: ArrayList<UpdateData>? = null
    var storeUserData: StoreUserData? = null
    var rateModel: WallpaperData = WallpaperData()

    /**
     * The only list behind the adapter; it is assigned by reference to WallpaperSingleton, and the
     * promo banner, when shown, sits at index 0.
     */
    private val wallpaperDataList = ArrayList<WallpaperData>()

    private val SCROLL_DIRECTION_UP = -1
    val PAGE_LIMIT = "20"
    /**
     * 1-based page number sent to GetWallpaperList; when it is 1, the success callback clears the
     * list before appending.
     */
    var PAGE_COUNTER = 1


    /**
     * Fetches promo banners and picks one at random for the head of the grid. Example: three
     * banners, one for an installed package, leave two candidates; one of them becomes
     * Consts.promoModel and, for non-premium users, is inserted at index 0 ahead of any wallpapers
     * already shown.
     */
    private fun getJsonData() {
        AppUpdateJson().updateVersion(object : AppUpdateJson.updateResponseDelegate {
            override fun onSuccess(allPromoBanner: ArrayList<WallpaperData>) {
                this@CollectionFragment.arrPromoallBanner = ArrayList(allPromoBanner)
                if (arrPromoallBanner.size > 0) {
                    val size = arrPromoallBanner.size
                    for (i in 0 until size) {
                        val modelBanner = arrPromoallBanner[i].modelBanner
                        val packageId: String? = modelBanner?.packageId
                        // A banner with no package is always kept; one whose app is already on the
                        // device is dropped.
                        if (packageId == null || !isPackageInstalled(packageId)) {
                            promobannerRandomList.add(arrPromoallBanner[i])
                        }
                    }
                    if (promobannerRandomList.size > 0) {
                        // The flag and the chosen model live in Consts, so later page-1 loads,
                        // cached loads and the broadcast receiver reuse this choice instead of
                        // fetching again.
                        Consts.IS_PROMO_AVAILABLE = true
                        Consts.promoModel = randomItem(promobannerRandomList)
                        if (!MyApplication.instance!!.isPremiumVersion) {
                            this@CollectionFragment.wallpaperDataList.add(0, Consts.promoModel)
                        }
                    } else {
                        Consts.IS_PROMO_AVAILABLE = false
                    }
                    wallpaperAdapter.notifyDataSetChanged()
                }
            }

            // On failure the Consts flag stays false, so the next initView or connectivity
            // broadcast tries the fetch again.
            override fun onFailure(errorMessage: String) {}
        })
    }

    /**
     * Requests page PAGE_COUNTER and merges it into wallpaperDataList. isLoadMore marks a
     * scroll-triggered page, which leaves the refresh spinner alone; enableLoader shows the
     * spinner for a first load. Both callbacks use scrollListener, which initView assigns only
     * near its end, so they must not run before initView returns.
     */
    private fun getWallpaperData(isLoadMore: Boolean, enableLoader: Boolean) {
        if (!isLoadMore && enableLoader) {
            swipetoRefreshWallpaper.isRefreshing = true
        }
        GetWallpaperList.Instance()!!
            .getWallpaper(reqActivity, PAGE_COUNTER, object : GetWallpaperList.WallpaperListDelegate {
                override fun onSuccsess(totalCount: Float, wallpaperList: ArrayList<WallpaperData>) {
                    if (!isLoadMore) {
                        swipetoRefreshWallpaper.isRefreshing = false
                    }

                    // Page 1 replaces the list: it is cleared and the promo banner, when shown, is
                    // put back first so it stays at index 0 above the fresh page.
                    if (PAGE_COUNTER == 1) {
                        wallpaperDataList.clear()
                        if (!MyApplication.instance!!.isPremiumVersion && Consts.IS_PROMO_AVAILABLE) {
                            wallpaperDataList.add(0, Consts.promoModel)
                        }
                    }
                    WallpaperSingleton.Instance()!!.wallpaperArrayList = wallpaperDataList
                    // Visibility follows only whether this page returned items, not the size of
                    // the whole list.
                    if (wallpaperList.isNotEmpty()) {
                        txtNoData.visibility = View.GONE
                        recyclerWallpaper.visibility = View.VISIBLE
                    } else {
                        txtNoData.visibility = View.VISIBLE
                        recyclerWallpaper.visibility = View.GONE
                    }
                    // Removes the progress row and clears both loading flags before appending, so
                    // the next scroll to the bottom can request another page.
                    wallpaperAdapter.removeLoadingView()
                    scrollListener.setLoaded()
                    wallpaperAdapter.isLoading = false
                    wallpaperDataList.addAll(wallpaperList)

                    wallpaperAdapter.notifyDataSetChanged()
                }

                override fun onFailure(errorMessage: String) {
                    wallpaperAdapter.removeLoadingView()
                    scrollListener.setLoaded()
                    wallpaperAdapter.isLoading = false
                    if (txtNoData != null) {
                        // With a banner present, one entry is only the banner, so a size of 1 or
                        // less still means no wallpapers; without a banner the list must be empty.
                        if (Consts.IS_PROMO_AVAILABLE) {
                            if (wallpaperDataList.size <= 1) {
                                txtNoData.visibility = View.VISIBLE
                            }
                        } else {
                            if (wallpaperDataList.size <= 0) {
                                txtNoData.visibility = View.VISIBLE
                            }
                        }
                    }
                    swipetoRefreshWallpaper.isRefreshing = false
                }
            })
    }

    /**
     * Builds the grid, shows cached data, starts network loads and wires refresh, paging,
     * elevation and the broadcast receiver. It runs from onCreateView and needs reqActivity from
     * onAttach and v already inflated.
     */
    private fun initView() {

        reqActivity?.let { activity ->
            storeUserData = StoreUserData(activity)
        }

        recyclerWallpaper = v.findViewById(R.id.recyclerWallpaper)
        swipetoRefreshWallpaper = v.findViewById<SwipeRefreshLayout>(R.id.swipetoRefreshWallpaper)
        txtNoData = v.findViewById(R.id.txtNoData)

        mLayoutManager = GridLayoutManager(reqActivity, 2)
        recyclerWallpaper.layoutManager = mLayoutManager
        toolbar = reqActivity?.findViewById<Toolbar>(gradient.wallpapers.maker.color.gradient.backgrounds.R.id.toolbarMain)

        // Two columns: view type 1, which cached items are given, takes one cell, while types 0, 2
        // and 3 and the progress row span both columns.
        mLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when (wallpaperAdapter.getItemViewType(position)) {
                    0 -> 2
                    1 -> 1
                    2 -> 2
                    3 -> 2
                    Consts.VIEW_TYPE_PROGRESS -> 2
                    else -> -1
                }
            }
        }

        wallpaperAdapter = WallpaperAdapter(wallpaperDataList, requireActivity())

        wallpaperAdapter.setOnClickAdapter(object : WallpaperAdapter.OnClickWallpaper {
            override fun onItemClicked(position: Int) {
                // Counts the click toward the full-screen ad counter, then opens the detail screen
                // with the adapter position and the ALL_IMAGE page.
                checkAdCount()
                val wallpaperIntent: Intent = Intent(reqActivity, SavedWallpaperDetailActivity::class.java)
                wallpaperIntent.putExtra(Consts.WALLPAPER_CURRENT_POS, position)
                wallpaperIntent.putExtra(Consts.SELECTED_PAGE, Consts.ALL_IMAGE)
                startActivity(wallpaperIntent)
            }

            override fun onRateItemClicked(position: Int) {
                wallpaperDataList.removeAt(position)
                wallpaperAdapter.notifyItemRemoved(position)
                // The item is removed with an animation, and 500 ms later the whole list is
                // rebound so the holders below it pick up their shifted positions.
                Handler().postDelayed({ wallpaperAdapter.notifyDataSetChanged() }, 500)
            }
        })

        recyclerWallpaper.adapter = wallpaperAdapter

        // Cached JSON from a previous load; its length decides whether the grid is filled before
        // any request is made.
        val mWallpaperResult = storeUserData?.getString(Consts.WALLPAPER_RESPONSE)
        val mWallpaperResultSize = mWallpaperResult?.length

        // Show the cached response first, if any
        if (mWallpaperResultSize!! > 0) {
            val mResultResponseJSONObject = JSONObject(storeUserData?.getString(Consts.WALLPAPER_RESPONSE)!!)
            mResultResponseJSONObject.optInt("count")
            val mDataJSONArray = mResultResponseJSONObject.optJSONArray("data")
            if (!MyApplication.instance!!.isPremiumVersion && Consts.IS_PROMO_AVAILABLE) {
                wallpaperDataList.add(0, Consts.promoModel)
            }
            wallpaperAdapter.notifyDataSetChanged()
            // Items appended from here on are reported as one inserted range that starts at this
            // count, with the banner, if any, already counted.
            val mCurrentGetItemCount = wallpaperDataList.size
            if (mDataJSONArray != null && mDataJSONArray.length() > 0) {
                for (i in 0 until mDataJSONArray.length()) {
                    val wallpaperObj = mDataJSONArray.optJSONObject(i)
                    val mWallId = wallpaperObj.optString("id")
                    val mWallpaper: JSONObject? = wallpaperObj.optJSONObject("wallpaper")
                    val mWallName = mWallpaper!!.optString("name")
                    val mWallFolderPath = mWallpaper!!.optString("folder_path")
                    // Each cached entry becomes a type 1 wallpaper, and the path parts are joined
                    // with no separator added. Example: folder_path "a/b/" and name "x.jpg" give
                    // the thumbnail "a/b/128px/x.jpg" and the original "a/b/x.jpg".
                    val mWallThumbPath = mWallFolderPath + "128px/" + mWallName
                    val mWallOriginalPath = mWallFolderPath + mWallName
                    val wallpaperData = WallpaperData()
                    wallpaperData.wallpaperId = mWallId
                    wallpaperData.wallpaperImage = mWallThumbPath
                    wallpaperData.wallpaperOrignalImage = mWallOriginalPath
                    wallpaperData.type = 1
                    wallpaperDataList.add(wallpaperData)
                }
            }
            wallpaperAdapter.notifyItemRangeInserted(mCurrentGetItemCount, wallpaperDataList.size - mCurrentGetItemCount)
            WallpaperSingleton.Instance()!!.wallpaperArrayList = wallpaperDataList
            wallpaperAdapter.notifyDataSetChanged()
        }

        // When online the list is reloaded, and the spinner shows only when nothing was cached.
        // The promo fetch runs only for non-premium users while no banner has been chosen.
        if (NetworkConnectivity.isConnected()) {
            if (storeUserData?.getString(Consts.WALLPAPER_RESPONSE)!!.isNotEmpty()) {
                getWallpaperData(isLoadMore = false, enableLoader = false)
            } else {
                getWallpaperData(isLoadMore = false, enableLoader = true)
            }
            if (!Consts.IS_PROMO_AVAILABLE) {
                if (!MyApplication.instance!!.isPremiumVersion) {
                    getJsonData()
                }
            }
        }

        // Offline, with no cache and an empty list, the empty-state text replaces the grid.
        if (storeUserData!!.getString(Consts.WALLPAPER_RESPONSE)!!.isEmpty() && !NetworkConnectivity.isConnected() && wallpaperDataList.size == 0) {
            txtNoData.visibility = View.VISIBLE
            recyclerWallpaper.visibility = View.GONE
        }

        // Pull-to-refresh restarts paging from page 1; when offline it only stops the spinner.
        swipetoRefreshWallpaper.setOnRefreshListener {
            if (NetworkConnectivity.isConnected()) {
                PAGE_COUNTER = 1
                getWallpaperData(false, true)
            } else {
                swipetoRefreshWallpaper.isRefreshing = false
            }
        }

        recyclerWallpaper.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                updateElevation()
            }
        })

        (reqActivity as MainActivity).findViewById<AppBarLayout>(R.id.appbarMain).let {
            // Both bars start flat; updateElevation raises the app bar as the grid scrolls.
            ViewCompat.setElevation(
                it,
                0.0f
            )
        }
        (reqActivity as MainActivity).findViewById<BottomNavigationView>(R.id.bottom_navigation).let {
            ViewCompat.setElevation(
                it,
                0.0f
            )
        }

        runLayoutAnimation(recyclerWallpaper)

        // The load-more listener tracks the same grid layout manager that positions the items.
        scrollListener = RecyclerViewLoadMoreScroll(mLayoutManager)
        scrollListener.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                // Load-more needs a connection. The loading row is added at once, and the next
                // page is requested after a 1 second delay; the request is skipped if the list is
                // empty by then.
                if (Utils.isNetworkAvailable(reqActivity.applicationContext)) {
                    wallpaperAdapter.addLoadingView()
                    wallpaperAdapter.isLoading = true
                    Handler().postDelayed({
                        if (wallpaperDataList.size == 0) {
                            return@postDelayed
                        } else {
                            // PAGE_COUNTER is 1-based and only grows here. Pull-to-refresh and
                            // the connectivity broadcast set it back to 1.
                            PAGE_COUNTER++
                            getWallpaperData(true, false)
                        }
                    }, 1000)
                }
            }
        })
        recyclerWallpaper.addOnScrollListener(scrollListener)

        // The receiver is registered on the activity here and unregistered in onDestroy.
        registerBroadcast()
    }


    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Stored for all later calls; onAttach runs before onCreateView, so reqActivity is set by
        // the time initView reads it.
        reqActivity = activity
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        v = inflater.inflate(R.layout.fragment_collection, container, false)
        initView()
        return v
    }

    override fun onDestroy() {
        reqActivity.unregisterReceiver(broadcastReceiver)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Once premium is active, a type 0 entry left at index 0 is removed when the screen
        // resumes; the isInitialized check guards the lateinit adapter.
        if (::wallpaperAdapter.isInitialized && MyApplication.instance!!.isPremiumVersion && wallpaperDataList.size > 0 && wallpaperDataList[0].type == 0) {
            wallpaperDataList.removeAt(0)
            wallpaperAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Picks a uniformly random entry; nextInt needs a positive bound, and getJsonData calls this
     * only with a non-empty list.
     */
    fun randomItem(promobannerRandomList: ArrayList<WallpaperData>): WallpaperData {
        val rand = Random()
        val randomNum: Int = rand.nextInt(promobannerRandomList.size)
        return promobannerRandomList.get(randomNum)
    }

    private fun isPackageInstalled(packagename: String): Boolean {
        return try {
            // getPackageInfo throws NameNotFoundException for a package that isn't installed,
            // which maps to false.
            reqActivity.packageManager.getPackageInfo(packagename, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Plays the grid's layout animation once, on the first draw after setup: the listener removes
     * itself before scheduling, and returning true lets that draw go ahead.
     */
    private fun runLayoutAnimation(recyclerView: RecyclerView) {
        recyclerView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                recyclerView.viewTreeObserver.removeOnPreDrawListener(this)
                recyclerView.scheduleLayoutAnimation()
                return true
            }
        })
    }

    /**
     * Handles two actions. A connectivity broadcast with a network restarts paging at page 1, as
     * initView does, and fetches the promo if it is still missing. A premium purchase strips type
     * 0 entries. Exceptions are caught and printed so that none escapes onReceive.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                try {
                    val action = intent?.getAction()
                    if (action == Consts.ACTION_CHECK_INTERNET) {
                        if (Utils.isNetworkAvailable(reqActivity)) {
                            PAGE_COUNTER = 1
                            if (storeUserData!!.getString(Consts.WALLPAPER_RESPONSE)!!.length > 0) {
                                getWallpaperData(false, false)
                            } else {
                                getWallpaperData(false, true)
                            }

                            if (!Consts.IS_PROMO_AVAILABLE) {
                                if (!MyApplication.instance!!.isPremiumVersion) {
                                    getJsonData()
                                }
                            }
                        }
                    } else if (action == "IS_PREMIUM_PURCHASED") {
                        updateProUI()

                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun registerBroadcast() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(Consts.ACTION_CHECK_INTERNET)
        intentFilter.addAction("IS_PREMIUM_PURCHASED")
        reqActivity.registerReceiver(broadcastReceiver, intentFilter)
    }

    /**
     * The app bar elevation follows the scroll offset in pixels. Up to 80 it is the offset divided
     * by 8 with integer division, so 40 gives 5 and 7 gives 0. Above 80 it is 8 and the bottom
     * shadow view is shown. Failures are only printed.
     */
    fun updateElevation() {
        try {
            if (recyclerWallpaper.computeVerticalScrollOffset() > 80) {
                (reqActivity as MainActivity).findViewById<AppBarLayout>(R.id.appbarMain).let {
                    ViewCompat.setElevation(
                        it,
                        8.0f
                    )
                }
                (reqActivity as MainActivity).findViewById<View>(R.id.viewBottomShadow).visibility = View.VISIBLE
            } else {
                ViewCompat.setElevation(
                    (reqActivity as MainActivity).findViewById<AppBarLayout>(R.id.appbarMain),
                    (recyclerWallpaper.computeVerticalScrollOffset() / 8).toFloat()
                )
                (reqActivity as MainActivity).findViewById<View>(R.id.viewBottomShadow).visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun checkAdCount() {
        // Counts item clicks under KEY_FULLSCREEN_AD and wraps to 0 when the count reaches 14, so
        // stored values stay between 0 and 13. Example: a stored 13 plus one click writes 14,
        // which is reset to 0.
        storeUserData!!.setInt(Consts.KEY_FULLSCREEN_AD, storeUserData!!.getInt(Consts.KEY_FULLSCREEN_AD) + 1).also {
            if (storeUserData!!.getInt(Consts.KEY_FULLSCREEN_AD) == 14) {
                storeUserData!!.setInt(Consts.KEY_FULLSCREEN_AD, 0)
            }
        }
    }

    fun updateProUI() {
        // Removes every type 0 entry once premium is active, notifying each removal separately so
        // the grid animates them.
        if (MyApplication.instance!!.isPremiumVersion && wallpaperDataList.size >= 0) {
            val size = wallpaperDataList.size
            // Walk backwards so removals don't shift the indices still to be visited
            for (i in size - 1 downTo 0) {
                if (wallpaperDataList[i].type == 0) {
                    wallpaperDataList.removeAt(i)
                    wallpaperAdapter.notifyItemRemoved(i)
                }
            }
        }
    }


}
