/*
 * Robolectric tests of the app's ads. They cover the full-screen ad shown on every fourteenth
 * counted action, how AD_STATUS picks Facebook or AdMob, what happens when an ad is still loading
 * or fails, banners on each screen, native ads, and a remove-ads purchase hiding everything live.
 * All tests work through the MyApplication singleton, its ad helpers and the stored user data.
 * @Before clears test purchases and shared singletons, then waits for the fetched settings before
 * any test writes its own AD_STATUS, so the settings cannot overwrite it later. Main-thread work
 * and the clock only move when a test idles the looper.
 */
package com.braderel

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.braderel.activity.MainActivity
import com.braderel.activity.PreviewWallpaperActivity
import com.braderel.activity.SavedWallpaperDetailActivity
import com.braderel.activity.SettingsActivity
import com.braderel.base.MyApplication
import com.braderel.iab.BillingProcessor
import com.braderel.fragment.SavedFragment
import com.braderel.utility.Consts
import com.braderel.utility.Utils
import com.braderel.utility.WallpaperSingleton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import com.facebook.ads.AdView as FbBanner
import com.google.android.gms.ads.AdView as AdmobBanner

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * Getters are re-read on every use, so each test sees the current application and its helpers;
     * the !! makes a missing helper fail the test at once.
     */
    private val app get() = MyApplication.instance!!
    private val fb get() = app.facebookAdUtilsMain!!
    private val admob get() = app.admobUtils!!
    private val store get() = app.storeUserData
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun reset() {
        // Without this, a purchase from an earlier test would leave ads hidden.
        BillingProcessor.purchasedForTests.clear()
        Consts.IS_PROMO_AVAILABLE = false
        WallpaperSingleton.Instance()!!.wallpaperArrayList = ArrayList()
        SavedFragment.actionMode = null
        Utils.Instance()!!.checkClickTime() // clicks from earlier tests: taps below wait 1.1 s each
        // the settings document stores AD_STATUS: let it land before the tests set their own
        TestApi.start()
        app.fetchSettings()
        // The extra contents are stored from the same settings response, so a non-empty value
        // shows the response has been written.
        TestApi.waitUntil { store.getString("RESPONSE_EXTRA_CONTENTS")!!.isNotEmpty() }
    }

    @After
    fun clear() = BillingProcessor.purchasedForTests.clear()

    /**
     * Runs MainActivity through its whole start-up lifecycle, then drains queued main-thread work
     * so the start-up loads have run.
     */
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { looper.idle() }

    // the 14th counted action of the screen, straight to checkAdCount
    private fun fourteenth(main: MainActivity, status: Int) {
        // AD_STATUS is written before the call so it picks the network. A counter of 13 makes this
        // single checkAdCount call the fourteenth.
        store.setInt("AD_STATUS", status)
        store.setInt(Consts.KEY_FULLSCREEN_AD, 13)
        main.checkAdCount()
    }

    @Test
    fun everyFourteenthCountedActionShowsAFullScreenAdAndTheNextLoads() {
        store.setInt("AD_STATUS", 0)
        val main = main()
        // the Create tab is a counted action: the 14th shows the Facebook interstitial
        for (k in 1..14) {
            // Each tap waits past the 1.1 s click guard, otherwise the tap would not be counted.
            looper.idleFor(Duration.ofMillis(1100))
            main.findViewById<View>(R.id.action_create).performClick()
            // Taps 1 to 13 leave the Facebook ad loaded. The 14th shows it, so it is no longer
            // loaded.
            assertEquals(k < 14, fb.isFullAdLoaded())
        }
        // After showing an ad the counter starts again from 0.
        assertEquals(0, store.getInt(Consts.KEY_FULLSCREEN_AD))
        looper.idle() // dismissed: the next one loads
        assertTrue(fb.isFullAdLoaded())
        assertNull(fb.adListener)
        assertTrue(fb.isVideoAdLoaded) // the rewarded video, 10 s after start
    }

    @Test
    fun bannersFillTheScreensAndAPurchaseHidesAdsLive() {
        val main = main()
        val preview = Robolectric.buildActivity(PreviewWallpaperActivity::class.java).setup().get()
        val detail = Robolectric.buildActivity(SavedWallpaperDetailActivity::class.java,
                Intent().putExtra(Consts.SELECTED_PAGE, Consts.SAVED_IMAGE)).setup().get()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.recyclerWallpaper)
        // Waits until the list has been filled and its first row is type 0, the ad row that a
        // purchase must remove.
        TestApi.waitUntil { (list.adapter?.itemCount ?: 0) > 1 && list.adapter!!.getItemViewType(0) == 0 }
        val banners = listOf(main.findViewById<ViewGroup>(R.id.banner_container),
                preview.findViewById(R.id.preview_banner_container), detail.findViewById(R.id.detail_banner_container))
        for (banner in banners) {
            assertEquals(View.VISIBLE, banner.visibility)
            // Each container holds a Facebook AdView that has received its one child.
            assertTrue((banner.getChildAt(0) as FbBanner).childCount == 1)
        }
        assertTrue(main.menu!!.findItem(R.id.action_removeAd).isVisible)
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.layoutRemoveAd).visibility)

        // remove ads bought: the broadcast reaches every open screen
        BillingProcessor.purchasedForTests.add(Consts.IN_APP_LIVE_PURCHASE)
        looper.idleFor(Duration.ofMillis(1100))
        shadowOf(main).clickMenuItem(R.id.action_removeAd)
        // Delivers the purchase broadcast to every open activity before the assertions.
        looper.idle()
        assertTrue(store.getBoolean("IS_PREMIUM_PURCHASED"))
        for (banner in banners) assertEquals(View.GONE, banner.visibility)
        assertFalse(main.menu!!.findItem(R.id.action_removeAd).isVisible)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.layoutRemoveAd).visibility)
        // No type 0 ad row may remain anywhere in the list.
        assertTrue((0 until list.adapter!!.itemCount).none { list.adapter!!.getItemViewType(it) == 0 })
        // and no full screen ad any more
        fourteenth(main, 2)
        // Premium: the fourteenth action shows nothing, so both loaded ads stay loaded.
        assertTrue(fb.isFullAdLoaded() && admob.isFullAdLoaded())
    }

    @Test
    fun adStatusPicksTheNetwork() {
        val main = main()
        fourteenth(main, 0)
        // Status 0 shows Facebook, so only the Facebook ad is consumed. The idle that follows lets
        // it reload before the next case.
        assertTrue(!fb.isFullAdLoaded() && admob.isFullAdLoaded())
        looper.idle()
        fourteenth(main, 1)
        // Status 1 shows AdMob.
        assertTrue(fb.isFullAdLoaded() && !admob.isFullAdLoaded())
        looper.idle()
        fourteenth(main, 2)
        // Status 2 shows Facebook while it has an ad loaded.
        assertTrue(!fb.isFullAdLoaded() && admob.isFullAdLoaded())
        looper.idle()
        // Facebook without a placement fails to load: status 2 falls back to AdMob, status 0 does not
        fb.initFullAd("")
        looper.idle()
        fourteenth(main, 2)
        // With Facebook not loaded, status 2 shows the AdMob ad instead, which is consumed and
        // reloaded on the next idle.
        assertFalse(admob.isFullAdLoaded())
        looper.idle()
        assertTrue(admob.isFullAdLoaded())
        fourteenth(main, 0)
        // Status 0 with no Facebook ad shows nothing, and AdMob is left as it was.
        assertTrue(admob.isFullAdLoaded())
    }

    @Test
    fun anAdStillLoading() {
        val main = main()
        // status 0: a Facebook ad that arrives late is kept for the next action, AdMob is not asked
        fb.initFullAd(main.getString(R.string.facebook_full_id))
        fourteenth(main, 0)
        // Status 0 leaves no listener waiting to show the loading Facebook ad.
        assertNull(fb.adListener)
        looper.idleFor(Duration.ofSeconds(3))
        // After 3 s the late Facebook ad is loaded and kept for a later action.
        assertTrue(fb.isFullAdLoaded() && admob.isFullAdLoaded())
        // status 1: the AdMob ad is shown as it arrives, then the next one loads
        admob.initFullAd(main.getString(R.string.admob_full_id))
        fourteenth(main, 1)
        // Status 1 with AdMob still loading leaves a listener set that will show the ad when it
        // arrives.
        assertNotNull(admob.adListener)
        looper.idle()
        // The listener is cleared once the ad has been shown, and a new ad is requested.
        assertNull(admob.adListener)
        assertTrue(admob.isFullAdLoaded())
    }

    @Test
    fun nativeAdsAndFallbacksFillTheirPlaces() {
        val main = main()
        // a banner or native banner that Facebook fails to fill gets an AdMob one
        val places = List(4) { ConstraintLayout(main) }
        fb.loadBannerAd(places[0], "")
        // AD_STATUS is set before the native banner load, so this fallback runs with status 2.
        store.setInt("AD_STATUS", 2)
        fb.loadNativeBannerAd(places[1], "")
        looper.idle()
        assertTrue(places[0].getChildAt(0) is AdmobBanner)
        assertTrue(places[1].getChildAt(0) is AdmobBanner)

        fb.loadNativeBannerAd(places[2], main.getString(R.string.facebook_native_id))
        fb.loadNativeAd(places[3], null, 0)
        // 1100 ms lets both Facebook native loads arrive and fill their layouts.
        looper.idleFor(Duration.ofMillis(1100))
        assertEquals(1, places[2].childCount)
        val nativeBanner = places[2].getChildAt(0)
        assertEquals(View.VISIBLE, nativeBanner.findViewById<View>(R.id.layoutNativeBanner).visibility)
        // The title and icon are filled from the loaded native ad.
        assertEquals("Advertiser", nativeBanner.findViewById<TextView>(R.id.native_banner_ad_title).text)
        assertEquals(1, nativeBanner.findViewById<ViewGroup>(R.id.native_banner_icon_view).childCount)
        assertEquals(View.VISIBLE, places[3].findViewById<View>(R.id.cardView_native).visibility)
        assertEquals("Advertiser", places[3].findViewById<TextView>(R.id.native_ad_title).text)
        assertEquals(1, places[3].findViewById<ViewGroup>(R.id.native_ad_media).childCount)
    }
}
