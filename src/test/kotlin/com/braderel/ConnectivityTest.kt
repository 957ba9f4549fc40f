/*
 * Robolectric tests of how the app reacts to network changes. connect() swaps the shadow
 * ConnectivityManager's active network and sends CONNECTIVITY_ACTION, then idles the looper so
 * receivers and listeners run before the assertions. setUp keeps the starting NetworkInfo, which
 * connect(true) restores. The tests check MainActivity's delayed no-internet snackbar, the reload
 * and retry, and that DroidNet only notifies listeners while they are added.
 */
package com.braderel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.braderel.activity.MainActivity
import com.braderel.checkinternet.DroidListener
import com.braderel.checkinternet.DroidNet
import com.braderel.utility.Consts
import com.braderel.utility.NetworkConnectivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.Color
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ConnectivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val manager get() = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var online: NetworkInfo? = null

    @Before
    fun setUp() {
        // The starting network is saved so a later connect(true) can restore it.
        online = manager.activeNetworkInfo
        TestApi.start(wallpapers = 3)
    }

    // the system's network state changes and says so
    private fun connect(on: Boolean) {
        shadowOf(manager).setActiveNetworkInfo(if (on) online else null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun wallpapers(list: RecyclerView) =
        (0 until (list.adapter?.itemCount ?: 0)).count { list.adapter!!.getItemViewType(it) == 1 }

    @Test
    fun mainShowsNoInternetSnackbarRetriesAndReloadsWhenBack() {
        var checks = 0
        // Counts ACTION_CHECK_INTERNET broadcasts so the retry action's single check can be
        // verified.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) { checks++ }
        }, IntentFilter(Consts.ACTION_CHECK_INTERNET))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.recyclerWallpaper)
        TestApi.waitUntil { wallpapers(list) == 3 }

        connect(false)
        idleFor(2500)
        // 2.5 s after the loss there is still no snackbar. It is showing by 4 s.
        assertNull(main.snackBar)
        idleFor(1500)
        assertTrue(main.snackBar!!.isShown)

        // back online: the snackbar goes and the collection reloads from page 1
        TestApi.image("wallpapers/w004.jpg", Color.RED)
        connect(true)
        TestApi.waitUntil { wallpapers(list) == 4 }
        assertFalse(main.snackBar!!.isShown)

        connect(false)
        idleFor(4000)
        assertTrue(main.snackBar!!.isShown)
        val before = checks
        main.snackBar!!.view.findViewById<View>(R.id.snackbar_action).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(main.snackBar!!.isShown)
        // The retry hides the snackbar and sends exactly one check broadcast.
        assertEquals(before + 1, checks)
    }

    @Test
    fun onlyAddedListenersHearTheStateAndItsChanges() {
        val heard = ArrayList<Boolean>()
        val listener = object : DroidListener {
            override fun onInternetConnectivityChanged(isConnected: Boolean) { heard.add(isConnected) }
        }
        DroidNet.instance!!.addInternetConnectivityListener(listener)
        connect(false)
        connect(false)
        assertFalse(NetworkConnectivity.isConnected())
        DroidNet.instance!!.removeInternetConnectivityChangeListener(listener)
        connect(true)
        assertTrue(NetworkConnectivity.isConnected())
        // The listener hears true when added (the state then), then false once for two identical
        // broadcasts, and nothing after removal.
        assertEquals(listOf(true, false), heard)

        // an activity listens from creation until it is destroyed
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        connect(false)
        assertFalse(controller.get().isNetworkAvailable)
        controller.destroy()
        connect(true)
        // After destroy the activity no longer hears changes, so the flag stays false.
        assertFalse(controller.get().isNetworkAvailable)
    }
}
