/*
 * Exercises the app's startup against the local API server that TestApi resets before each test.
 * It covers the welcome screen shown only on first launch, the stored device token and the
 * one-time install report, settings fetched into the store, and the update dialog in its forced,
 * normal and link-less forms. Results are read from MyApplication's store and from Robolectric
 * shadows of activities, dialogs and the main looper. Data files are rewritten before each fetch,
 * and the server reads them on every request.
 */
package com.braderel

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.braderel.activity.HomeActivity
import com.braderel.activity.MainActivity
import com.braderel.base.MyApplication
import com.braderel.utility.Consts
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    /**
     * Getters rather than stored values, so each access reaches the current MyApplication instance
     * and its store.
     */
    private val app get() = MyApplication.instance!!
    private val store get() = app.storeUserData

    @Before
    fun setUp() {
        // Fresh sample data with the default three wallpapers, so no test sees files written by
        // another.
        TestApi.start()
    }

    @Test
    fun welcomeShowsOnFirstLaunchOnlyAndGoOpensMain() {
        // On first launch HomeActivity stays open and starts nothing until go is clicked.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertFalse(home.isFinishing)
        assertNull(shadowOf(home).nextStartedActivity)
        home.findViewById<View>(R.id.btngo).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // The click stores the welcome flag, so the second HomeActivity below finishes at once and
        // forwards straight to MainActivity.
        assertTrue(store.getBoolean(Consts.WELCOME_SCREEN_SHOW))

        val later = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertTrue(later.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(later).nextStartedActivity.component!!.className)
    }

    @Test
    fun startUpStoresTokenSendsInstallOnceAndStoresSettings() {
        val token = store.getString("ANDROID_DEVICE_TOKEN")!!
        assertTrue(token.isNotEmpty())
        val installs = File(TestApi.dataDir, "installs.json")
        installs.delete()
        // the install goes out 6 s after start
        TestApi.waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); store.getBoolean("KEY_IS_INSTALL_SEND") }
        // Splitting the file's text on the token gives two parts only when the token occurs
        // exactly once, so this proves a single install record.
        assertEquals(2, installs.readText().split(token).size)
        assertEquals("1.2.0", JSONArray(installs.readText()).getJSONObject(0).getString("version"))

        // A second send after the flag is set must not reach the server; deleting the file first
        // lets its absence below prove that.
        installs.delete()
        app.sendInstall()
        // The server turns {files} into its own files URL, which the app stores as the privacy
        // URL; the ads value "1" is stored as the int 1.
        TestApi.write("settings.json", """{"extras":{"ads":"1","feedback_mail":"me@example.com","policy_url":"{files}p.html"},"rateapp":null}""")
        app.fetchSettings()
        // Settings arrive over HTTP on another thread, so the test waits on a stored field before
        // checking the others.
        TestApi.waitUntil { store.getString("FEEDBACK_EMAIL") == "me@example.com" }
        assertFalse(installs.exists())
        assertEquals("http://127.0.0.1:8089/files/p.html", store.getString("PRIVACY_URL"))
        assertEquals(1, store.getInt("AD_STATUS"))
        assertEquals("me@example.com", app.getSettingContents()!!.data.extras.feedback_mail)
    }

    // settings with one update record, then MainActivity launched as the app does
    private fun launchWithUpdate(force: Int, link: String): MainActivity {
        // One active record (status 1), which the server joins into settings as the newest update.
        TestApi.write("updates.json", """{"data":[{"app_ver":"9","status":1,"force":$force,"link":"$link",
            "link_text":"Get","notice_message":"New","created_at":"2021"}]}""")
        app.fetchSettings()
        // Waits for this exact force and link pair, so MainActivity reads the new record and not
        // one from an earlier fetch.
        TestApi.waitUntil { store.getString("RESPONSE_EXTRA_CONTENTS")!!.contains("\"force\":$force,\"link\":\"$link\"") }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the posted work so that any update dialog is already showing when the caller looks.
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    /**
     * The most recent dialog Robolectric recorded, or null when none was shown.
     */
    private fun latest() = ShadowDialog.getLatestDialog() as AlertDialog?

    @Test
    fun forcedUpdateCannotBeDismissed() {
        val main = launchWithUpdate(1, "https://example.com/new")
        val dialog = latest()!!
        assertTrue(dialog.isShowing)
        // A forced update cannot be cancelled, and its positive button leaves the dialog showing
        // while opening the link.
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dialog.isShowing)
        val open = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("https://example.com/new", open.dataString)
    }

    @Test
    fun normalUpdateShowsWhileTheCountAllows() {
        // Starting from 3, the launch must still show the dialog and raise the count to 4.
        store.setInt("APP_UPDATE_COUNT", 3)
        launchWithUpdate(0, "https://example.com/new")
        val dialog = latest()!!
        assertTrue(dialog.isShowing)
        assertTrue(shadowOf(dialog).isCancelable)
        assertEquals(4, store.getInt("APP_UPDATE_COUNT"))
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)

        // A second launch shows no new dialog: the latest one is still the dismissed dialog.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(dialog, latest())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun withoutLinkThePlayStandInIsAskedAndReportsNoUpdate() {
        // An empty link gives no dialog, a count of 1 and no activity started for a result.
        val main = launchWithUpdate(0, "")
        assertNull(latest())
        assertEquals(1, store.getInt("APP_UPDATE_COUNT"))
        assertNull(shadowOf(main).nextStartedActivityForResult)
    }
}
