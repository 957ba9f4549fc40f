/*
 * Walks the app's start path under Robolectric. It checks that the manifest's launch intent names
 * HomeActivity, then clicks its go button and builds MainActivity from the intent that click
 * recorded. It ends by waiting until the wallpaper list holds the served images.
 */
package com.braderel

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.braderel.activity.HomeActivity
import com.braderel.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmokeTest {

    @Test
    fun startsFromManifestGoesOnAndShowsTheServedWallpapers() {
        // Serves four images, and the wait at the end expects exactly four list items of view type
        // 1.
        TestApi.start(wallpapers = 4)
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(HomeActivity::class.java.name, launch.component!!.className)

        val home = Robolectric.buildActivity(HomeActivity::class.java, launch).setup().get()
        home.findViewById<android.view.View>(R.id.btngo).performClick()
        // Robolectric only records the started intent, so MainActivity is built from it by hand.
        val next = shadowOf(home).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        val main: Activity = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.recyclerWallpaper)
        // the four served wallpapers, after the promo banner from the sample ads
        TestApi.waitUntil { (0 until (list.adapter?.itemCount ?: 0)).count { list.adapter!!.getItemViewType(it) == 1 } == 4 }
    }
}
