/*
 * Robolectric tests for the settings, feedback, web view and privacy policy screens, run against
 * the TestApi server that serves the settings documents and files. The server starts once before
 * the class so that the application's own settings fetch lands; setUp waits for that result to be
 * stored, clears the Utils singleton and the test purchase list. tearDown restarts the server so
 * that edits made through settingsDoc do not carry over. Each test launches a screen, taps views
 * only after fake time has passed, and reads the started intents, visibility, snackbars or toasts
 * through shadows.
 */
package com.braderel

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.braderel.activity.FeedbackActivity
import com.braderel.activity.PrivacyPolicyActivity
import com.braderel.activity.SettingsActivity
import com.braderel.activity.WebViewActivity
import com.braderel.base.MyApplication
import com.braderel.iab.BillingProcessor
import com.braderel.utility.Consts
import com.braderel.utility.StoreUserData
import com.braderel.utility.Utils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.awt.Color
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    companion object {
        // served before each test's app starts, so its own settings fetch always lands
        @BeforeClass @JvmStatic fun serve() { TestApi.start() }
    }

    /**
     * Cast to MyApplication for fetchSettings and getSettingContents.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MyApplication
    private val store get() = StoreUserData(app)
    private val cm get() = app.getSystemService(ConnectivityManager::class.java)

    @Before fun setUp() {
        // Waits until the stored RESPONSE_EXTRA_CONTENTS is non-empty, which shows the settings
        // fetch has landed.
        TestApi.waitUntil { store.getString("RESPONSE_EXTRA_CONTENTS")!!.isNotEmpty() }
        // Resets the private static _instance of Utils by reflection, so each test gets a new
        // instance.
        Utils::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        BillingProcessor.purchasedForTests.clear()
    }

    @After fun tearDown() {
        BillingProcessor.purchasedForTests.clear()
        TestApi.start()
    }

    /**
     * Builds the activity through setup(); by default the intent just targets the class.
     */
    private fun <T : Activity> launch(c: Class<T>, i: Intent = Intent(app, c)) = Robolectric.buildActivity(c, i).setup().get()
    private fun tap(a: Activity, id: Int) {
        // 1.1 seconds of fake time pass before each click, so successive taps are more than a
        // second apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        a.findViewById<View>(id).performClick()
    }
    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Null when no snackbar is attached to the window.
     */
    private fun snackText(a: Activity) = a.window.decorView.findViewById<TextView>(R.id.snackbar_text)?.text?.toString()
    /**
     * Pops the next started activity and returns the intent wrapped in its EXTRA_INTENT, which is
     * how the share and mail choosers carry it.
     */
    private fun mailOf(a: Activity) = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!

    private fun settingsDoc(mail: String, appVer: Int) {
        // Starts from the stock documents under stubs/api-data.
        val data = File("stubs/api-data")
        // Both the feedback address and the privacy link template are replaced with mail, so an
        // empty mail clears both.
        TestApi.write("settings.json", File(data, "settings.json").readText()
            .replace("feedback@example.com", mail).replace("{files}privacy.html", mail))
        // Sets app_ver in the updates document to appVer.
        TestApi.write("updates.json", File(data, "updates.json").readText().replace("\"app_ver\": \"1\"", "\"app_ver\": \"$appVer\""))
        app.fetchSettings()
        // Refetches and waits until both edited values are visible, so the screen launched next
        // reads the new document.
        TestApi.waitUntil { store.getString("FEEDBACK_EMAIL") == mail && app.getSettingContents()?.data?.updates?.app_ver == "$appVer" }
    }

    @Test fun settingsRowsOpenTheirScreens() {
        val image = File(app.filesDir, "share.jpg").apply { writeText("jpeg") }
        // The share row is expected to attach the file stored under SHARE_IMAGE.
        store.setString("SHARE_IMAGE", image.path)
        val a = launch(SettingsActivity::class.java)
        tap(a, R.id.layoutRateApp)
        assertEquals("market://details?id=${app.packageName}", shadowOf(a).nextStartedActivity.dataString)
        tap(a, R.id.layoutShareApp)
        val share = mailOf(a)
        assertEquals(Uri.fromFile(image), share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertEquals("Make your own gradient wallpapers: https://example.com/app\n\nhttps://example.com/app",
            share.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(shown(a, R.id.layoutPrivacy) && shown(a, R.id.layoutFeedback))
        tap(a, R.id.layoutPrivacy)
        val web = shadowOf(a).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        // The privacy link template in the document must resolve to the page served under the test
        // server's files path.
        assertEquals("http://127.0.0.1:8089/files/privacy.html", web.getStringExtra("urlPath"))
        assertEquals(a.getString(R.string.privacy_policy), web.getStringExtra("activityTitle"))
        tap(a, R.id.layoutFeedback)
        assertEquals(FeedbackActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun removeAdsRowFollowsTheStoreWhichAnswersUnpaid() {
        // The stored flag claims premium, but the billing store answers unpaid, so the launch
        // resets the flag and keeps the row.
        store.setBoolean("IS_PREMIUM_PURCHASED", true)
        val a = launch(SettingsActivity::class.java)
        assertTrue(shown(a, R.id.layoutRemoveAd))
        tap(a, R.id.layoutRemoveAd)
        // Tapping remove ads starts no activity in this setup.
        assertNull(shadowOf(a).nextStartedActivity)
        assertFalse(store.getBoolean("IS_PREMIUM_PURCHASED"))
        assertTrue(shown(a, R.id.layoutRemoveAd))

        // Once the live purchase is reported, both the row and its divider are hidden.
        BillingProcessor.purchasedForTests.add(Consts.IN_APP_LIVE_PURCHASE)
        val paid = launch(SettingsActivity::class.java)
        assertFalse(shown(paid, R.id.layoutRemoveAd) || shown(paid, R.id.removeAdDivider))
    }

    @Test fun rowsFollowTheSettingsDocument() {
        val code = Utils.getAppVersionCode()
        // The same version as the installed one shows no update row, and the empty mail hides the
        // feedback and privacy rows too.
        settingsDoc("", code)
        val a = launch(SettingsActivity::class.java)
        assertFalse(shown(a, R.id.layoutFeedback) || shown(a, R.id.layoutPrivacy) || shown(a, R.id.layoutCheckUpdate))

        // A server version one above the installed code shows the update row, and tapping it opens
        // the store page.
        settingsDoc("feedback@example.com", code + 1)
        val b = launch(SettingsActivity::class.java)
        assertTrue(shown(b, R.id.layoutCheckUpdate))
        tap(b, R.id.layoutCheckUpdate)
        assertEquals("market://details?id=${app.packageName}", shadowOf(b).nextStartedActivity.dataString)
    }

    @Test fun backWithIsRefreshReturnsOk() {
        // Back must finish with RESULT_OK whenever isRefresh is present, even when it is false.
        val a = launch(SettingsActivity::class.java, Intent(app, SettingsActivity::class.java).putExtra("isRefresh", false))
        a.onBackPressed()
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
    }

    @Test fun feedbackMailsTheTrimmedMessageWithPickedImagesInOrder() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val a = launch(FeedbackActivity::class.java)
        // img1 is a real image file; img3 is a media content URI.
        val img1 = Uri.fromFile(TestApi.image("pick1.jpg", Color.RED))
        val img3 = Uri.parse("content://media/external/images/media/3")
        // Card 3 is filled before card 1, yet the mail must list img1 first, so the attachments
        // follow card order rather than pick order.
        for ((card, uri) in listOf(R.id.cardImg3 to img3, R.id.cardImg1 to img1)) {
            tap(a, card)
            // Answers the picker that the tap launched with the chosen URI.
            shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // Waits until the first card's preview has been decoded into a bitmap.
        TestApi.waitUntil { a.findViewById<ImageView>(R.id.imgSS1).drawable is BitmapDrawable }
        // The leading and trailing whitespace must be trimmed from the mailed text.
        a.findViewById<EditText>(R.id.edtMessage).setText("  Nice colours \n")
        tap(a, R.id.cardSubmit)
        val mail = mailOf(a)
        // The mail goes only to the stored FEEDBACK_EMAIL address.
        assertEquals(listOf(store.getString("FEEDBACK_EMAIL")), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals(a.getString(R.string.feedback), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Nice colours", mail.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(listOf(img1, img3), mail.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test fun feedbackRefusesABlankMessageAndSuggestionChangesTheSubject() {
        val a = launch(FeedbackActivity::class.java)
        // A message of only spaces counts as empty: no mail is sent, only the edit_box_empty
        // snackbar shows.
        a.findViewById<EditText>(R.id.edtMessage).setText("   ")
        tap(a, R.id.cardSubmit)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(a).nextStartedActivity)
        assertEquals(a.getString(R.string.edit_box_empty), snackText(a))
        // The suggestion option switches the subject to feedback_issue; with no images picked, the
        // stream list is present but empty.
        a.findViewById<View>(R.id.rbSuggestion).performClick()
        a.findViewById<EditText>(R.id.edtMessage).setText("More colours")
        tap(a, R.id.cardSubmit)
        val mail = mailOf(a)
        assertEquals(a.getString(R.string.feedback_issue), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(mail.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.isEmpty())
    }

    @Test fun webViewLoadsItsUrlAndOfflineRetriesOnceOnline() {
        val url = "http://127.0.0.1:8089/files/privacy.html"
        val intent = Intent(app, WebViewActivity::class.java).putExtra("activityTitle", "Policy").putExtra("urlPath", url)
        val a = launch(WebViewActivity::class.java, intent)
        assertEquals(url, shadowOf(a.findViewById<WebView>(R.id.webViewPrivacy)).lastLoadedUrl)
        assertEquals("Policy", a.findViewById<TextView>(R.id.textView_webView_title).text.toString())

        val online = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        // The controller is kept so the activity can be destroyed at the end.
        val c = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup()
        val b = c.get()
        val web = shadowOf(b.findViewById<WebView>(R.id.webViewPrivacy))
        assertTrue(shown(b, R.id.layout_empty_webView))
        assertEquals(b.getString(R.string.no_internet), b.findViewById<TextView>(R.id.textView_content_webView).text.toString())
        // Retry while still offline loads nothing.
        tap(b, R.id.button_retry_webView)
        assertNull(web.lastLoadedUrl)
        shadowOf(cm).setActiveNetworkInfo(online)
        // Once online, retry loads the URL and hides the empty layout.
        tap(b, R.id.button_retry_webView)
        assertEquals(url, web.lastLoadedUrl)
        assertFalse(shown(b, R.id.layout_empty_webView))
        c.destroy()
    }

    @Test fun privacyPolicyShowsTheServedPageAndOfflineTheSnackbar() {
        val a = launch(PrivacyPolicyActivity::class.java)
        val web = shadowOf(a.findViewById<WebView>(R.id.webView))
        // The page is fetched and handed to loadData, so the test polls until it arrives.
        TestApi.waitUntil { web.lastLoadData != null }
        assertEquals(File(TestApi.dataDir, "privacy.html").readText(), web.lastLoadData.data)
        assertFalse(shown(a, R.id.progressBar))

        val online = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        // After going offline the connectivity broadcast is sent, and 3.5 seconds of fake time let
        // the snackbar appear.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
        assertEquals(a.getString(R.string.no_internet), snackText(a))

        // online again, a server error (no body) ends the wait with a message, not a crash
        shadowOf(cm).setActiveNetworkInfo(online)
        File(TestApi.dataDir, "privacy.html").delete()
        val failed = launch(PrivacyPolicyActivity::class.java)
        TestApi.waitUntil { !shown(failed, R.id.progressBar) }
        // The failed fetch ends with this toast, and the progress bar is hidden.
        assertEquals("Please try again later", ShadowToast.getTextOfLatestToast())
    }
}
