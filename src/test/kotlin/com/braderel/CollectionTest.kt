/*
 * Robolectric tests of the wallpaper collection, served by TestApi. They cover the list, paging by
 * twenty, the detail pager, apply and share through FileProvider, the cached first page offline,
 * failed loads and the promo banner rules. The helpers chain together: serve sets up the server,
 * main waits for a given number of wallpaper rows, and item scrolls a row into view. open taps a
 * row and builds the detail activity from the intent that was captured, since Robolectric only
 * records started activities. @Before clears the promo state and the shared WallpaperSingleton
 * list, which the list and the pager read, so one test's rows cannot leak into the next.
 */
package com.braderel

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.OpenableColumns
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.braderel.activity.MainActivity
import com.braderel.activity.SavedWallpaperDetailActivity
import com.braderel.adapter.CustomPagerAdapter
import com.braderel.iab.BillingProcessor
import com.braderel.pojo.WallpaperData
import com.braderel.utility.Consts
import com.braderel.utility.StoreUserData
import com.braderel.utility.Utils
import com.braderel.utility.WallpaperSingleton
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.Color
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CollectionTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun reset() {
        Consts.IS_PROMO_AVAILABLE = false
        Consts.promoModel = WallpaperData()
        WallpaperSingleton.Instance()!!.wallpaperArrayList = ArrayList()
        // Granted up front so saving files never waits on a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    @After
    fun unpaid() = BillingProcessor.purchasedForTests.clear()

    // n served wallpapers w001..; one time stamp, so the API lists them by name (ids 1..n)
    private fun serve(n: Int) {
        TestApi.start(wallpapers = n)
        File(TestApi.dataDir, "wallpapers").listFiles()!!.forEach { it.setLastModified(1600000000000) }
    }

    /**
     * Advances the main looper by 100 ms so posted layout, scroll and binding work runs.
     */
    private fun frames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun list(a: Activity) = a.findViewById<RecyclerView>(R.id.recyclerWallpaper)
    /**
     * View type for each adapter position: 0 is the promo or ad row at the top, 1 is a wallpaper,
     * and the progress type is the loading row.
     */
    private fun types(a: Activity) = list(a).adapter!!.let { ad -> (0 until ad.itemCount).map { ad.getItemViewType(it) } }
    private fun main(wallpapers: Int): MainActivity {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Counts only wallpaper rows, so the promo row arriving later does not change when this
        // wait ends.
        TestApi.waitUntil { types(a).count { it == 1 } == wallpapers }
        return a
    }

    private fun item(a: Activity, pos: Int, id: Int): View {
        // Scrolls and runs a frame first, because findViewHolderForAdapterPosition returns null
        // for positions that are not bound.
        list(a).scrollToPosition(pos)
        frames()
        return list(a).findViewHolderForAdapterPosition(pos)!!.itemView.findViewById(id)
    }

    private fun open(a: Activity, pos: Int): SavedWallpaperDetailActivity {
        item(a, pos, R.id.imgWallpaper).performClick()
        // The tap only records the intent. The test checks its target and builds the detail
        // activity from it.
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(SavedWallpaperDetailActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(SavedWallpaperDetailActivity::class.java, intent).setup().get()
    }

    private fun pager(d: Activity) = d.findViewById<ViewPager>(R.id.pagerWallpaperDetails)
    /**
     * Id of the wallpaper on the pager's current page, read from the adapter's own list.
     */
    private fun shown(d: Activity) = (pager(d).adapter as CustomPagerAdapter).wallpaperList[pager(d).currentItem].wallpaperId

    private fun click(a: Activity, id: Int) {
        Utils.Instance()!!.checkClickTime() // a click guard from earlier tests (other clock) ends here
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        a.findViewById<View>(id).performClick()
    }

    private fun chooserTarget(a: Activity): Intent {
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the real intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    // the size FileProvider reports for the content URI, i.e. of the file it resolves to
    private fun size(uri: Uri) = app.contentResolver.query(uri, null, null, null, null)!!.use {
        it.moveToFirst()
        it.getLong(it.getColumnIndex(OpenableColumns.SIZE))
    }

    @Test
    fun collectionDetailApplyAgainShareHome() {
        serve(3)
        val main = main(3)
        // Rows are [promo, w001, w002, w003], so position 2 opens id "2".
        TestApi.waitUntil { types(main)[0] == 0 } // the promo banner from the sample ads, then w001..w003
        val detail = open(main, 2)
        assertEquals("2", shown(detail))

        click(detail, R.id.imgApply)
        // The saved file is named after the wallpaper id, so wallpaper 2 is saved as @2.jpg.
        val saved = File(Environment.getExternalStorageDirectory(), "Pictures/" + Consts.APP_DIR_NAME + "/@2.jpg")
        TestApi.waitUntil { saved.exists() }
        val served = File(TestApi.dataDir, "wallpapers/w002.jpg").readBytes()
        val setAs = chooserTarget(detail)
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.action)
        assertEquals("image/jpeg", setAs.type)
        assertEquals("com.braderel.provider", setAs.data!!.authority)
        assertArrayEquals(served, saved.readBytes())
        // The provider's size matches the served file, and the .temp folder is empty after the
        // download.
        assertEquals(served.size.toLong(), size(setAs.data!!))
        assertEquals(0, File(saved.parentFile, ".temp").list()!!.size)

        // the saved file is used at once, without a download
        click(detail, R.id.imgApply)
        // The second apply gets the same content URI, which shows the saved file was reused.
        assertEquals(setAs.data, chooserTarget(detail).data)

        click(detail, R.id.imgShare)
        val share = chooserTarget(detail)
        assertEquals(Intent.ACTION_SEND, share.action)
        // Share sends the same content URI as the set-as intent.
        assertEquals(setAs.data, share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        click(detail, R.id.imgHome)
        assertTrue(detail.isFinishing)
    }

    @Test
    fun loadsMorePagesOfTwentyInTheListAndAtTheEndOfTheDetail() {
        // 45 wallpapers are served in pages of 20, 20 and 5.
        serve(45)
        val main = main(20)
        TestApi.waitUntil { types(main)[0] == 0 }
        val inserted = ArrayList<Int>()
        // Records where items are inserted, to check the loading row's position.
        list(main).adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { inserted.add(positionStart) }
        })
        // The large scroll reaches the end of the list, which starts the page 2 load.
        list(main).scrollBy(0, 100000)
        frames()
        assertEquals(Consts.VIEW_TYPE_PROGRESS, types(main).last())
        // Exactly one insert, at the last index: the loading row appended after the 21 rows.
        assertEquals(listOf(types(main).size - 1), inserted) // the loading row is reported where it is
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        TestApi.waitUntil { types(main).count { it == 1 } == 40 }
        assertFalse(types(main).contains(Consts.VIEW_TYPE_PROGRESS))

        // the last wallpaper opens at the end of the pager, which fetches page 3
        val detail = open(main, 40)
        assertEquals("40", shown(detail))
        TestApi.waitUntil { pager(detail).adapter!!.count == 45 }

        // back in the list, a tap still opens the wallpaper tapped
        detail.finish()
        // Position 1 still opens id "1" after the pager grew the shared list.
        assertEquals("1", shown(open(main, 1)))

        // pull to refresh reloads page 1, newest first, in place of the pages loaded
        TestApi.image("wallpapers/w046.jpg", Color.RED)
        val refresh = main.findViewById<SwipeRefreshLayout>(R.id.swipetoRefreshWallpaper)
        // Reads SwipeRefreshLayout's private listener by reflection and fires the refresh the way
        // a pull gesture would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        TestApi.waitUntil { !refresh.isRefreshing }
        assertEquals(20, types(main).count { it == 1 })
        // Only page 1 remains after the refresh, and the first wallpaper row is the new 46.
        assertEquals("46", WallpaperSingleton.Instance()!!.wallpaperArrayList.first { it.type == 1 }.wallpaperId)
    }

    @Test
    fun showsTheCachedFirstPageOffline() {
        serve(3)
        // An empty ads list means no promo row, so the list is only wallpapers.
        TestApi.write("ads.json", "{\"data\":[]}")
        main(3)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val online = cm.activeNetworkInfo
        // A null active network makes the activity treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null)
        val offline = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        frames()
        // The offline activity shows the three wallpapers cached by the first launch.
        assertEquals(listOf(1, 1, 1), types(offline))

        // With the cached response cleared, offline has nothing to show.
        StoreUserData(app).setString(Consts.WALLPAPER_RESPONSE, "")
        val empty = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        frames()
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.txtNoData).visibility)

        // online, a server error (no body) is a failed load: the no-data text, no crash
        shadowOf(cm).setActiveNetworkInfo(online)
        TestApi.write("wallpapers/records.json", "not json")
        val failed = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val refresh = failed.findViewById<SwipeRefreshLayout>(R.id.swipetoRefreshWallpaper)
        TestApi.waitUntil { !refresh.isRefreshing }
        assertEquals(View.VISIBLE, failed.findViewById<View>(R.id.txtNoData).visibility)
    }

    /**
     * Builds one ads.json entry from a title and a target fragment holding a link or a package.
     */
    private fun banner(name: String, target: String) =
        "{\"title\":\"$name\",\"discription\":\"d\",$target,\"icon_banner_image\":{\"name\":\"banner1.jpg\",\"folder_path\":\"{files}banners/\"}}"

    @Test
    fun promoBannerRules() {
        serve(3)
        // The package counts as installed, so its banner is skipped and "Link" is chosen.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.installed" })
        TestApi.write("ads.json", "{\"data\":[" + banner("Installed", "\"pacakge\":\"com.example.installed\"") + "," +
                banner("Link", "\"link\":\"example.com/promo\"") + "]}")
        val first = main(3)
        TestApi.waitUntil { types(first)[0] == 0 }
        assertEquals("Link", (item(first, 0, R.id.txtTitle) as TextView).text)
        item(first, 0, R.id.cljson).performClick()
        // A link without a scheme opens as an http URL.
        assertEquals(Uri.parse("http://example.com/promo"), shadowOf(first).nextStartedActivity.data)

        // Cleared so the next activity chooses a banner again.
        Consts.IS_PROMO_AVAILABLE = false
        TestApi.write("ads.json", "{\"data\":[" + banner("App", "\"pacakge\":\"com.example.other\"") + "]}")
        val second = main(3)
        TestApi.waitUntil { types(second)[0] == 0 }
        item(second, 0, R.id.cljson).performClick()
        val store = shadowOf(second).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        // A package that is not installed opens its store page.
        assertEquals(Uri.parse("market://details?id=com.example.other"), store.data)

        // bought after a banner was chosen: no banner, and the detail opens at the wallpaper tapped
        BillingProcessor.purchasedForTests.add(Consts.IN_APP_LIVE_PURCHASE)
        StoreUserData(app).setBoolean("IS_PREMIUM_PURCHASED", true)
        val premium = main(3)
        frames()
        assertEquals(listOf(1, 1, 1), types(premium))
        val detail = open(premium, 0)
        // All three wallpapers, with no promo row, are in the pager, and row 0 opens id "1".
        assertEquals(3, pager(detail).adapter!!.count)
        assertEquals("1", shown(detail))
    }
}
