/*
 * Robolectric tests that call the app's public code directly. They cover the network models
 * against the local TestApi server, the share and permission helpers of a PreviewActivity host,
 * content parsing, screenshots, the coroutine task and small helpers. callApis fires five model
 * requests and waits until all five callbacks have stored an entry, so each test reads one map
 * keyed by route. The activity tests build a fresh host, call a BaseActivity method, then read the
 * next started activity, snackbar or dialog through Robolectric shadows. They idle the main looper
 * first so that posted work has run.
 */
package com.braderel

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.*
import android.content.pm.PackageInfo
import android.content.pm.PackageManager.*
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import app.util.*
import com.braderel.activity.PreviewActivity
import com.braderel.base.BaseActivity
import com.braderel.base.CoroutineAsyncTask
import com.braderel.model.*
import com.braderel.pojo.*
import com.braderel.utility.*
import com.evlalor.addSticker.screenshot.ScreenshotUtils
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PublicCallsTest {
    /**
     * The Robolectric application, used as the context for StoreUserData, the package manager
     * shadow and the connectivity shadow.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so each use takes the shadow of the current main
     * looper; tests idle it to run posted callbacks and to advance fake time.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    // each model's answer (or failure message) by its route
    private fun callApis(): Map<String, Any> {
        // Each delegate writes under one fixed key, whether it gets a success value or a failure
        // message, so the map holds exactly five entries once every request has answered either
        // way.
        val got = HashMap<String, Any>()
        AppUpdate().updateDialog(object : AppUpdate.UpdateDelegate {
            override fun onSuccess(u: UpdateItem) { got["update"] = u }
            override fun onFailure(m: String) { got["update"] = m }
        })
        AppUpdateDialog().updateDialog(object : AppUpdateDialog.UpdateDialogDelegate {
            override fun onSuccess(u: ArrayList<UpdateData>) { got["updates"] = u }
            override fun onFailure(m: String) { got["updates"] = m }
        })
        AppShareJson().shareApp(object : AppShareJson.shareResponseDelegate {
            override fun onSuccess(s: String) { got["appshare"] = s }
            override fun onFailure(m: String) { got["appshare"] = m }
        })
        AppUpdateJson().updateVersion(object : AppUpdateJson.updateResponseDelegate {
            override fun onSuccess(b: ArrayList<WallpaperData>) { got["ads"] = b }
            override fun onFailure(m: String) { got["ads"] = m }
        })
        // Instance() is asserted non-null with !!, and page 1 is requested.
        GetWallpaperList.Instance()!!.getWallpaper(app, 1, object : GetWallpaperList.WallpaperListDelegate {
            override fun onSuccsess(n: Float, w: ArrayList<WallpaperData>) { got["contents"] = w }
            override fun onFailure(m: String) { got["contents"] = m }
        })
        // Blocks until all five keys are present; the results are read only after that.
        TestApi.waitUntil { got.size == 5 }
        return got
    }

    @Test
    fun apiModelsAnswerFromTheServer() {
        // Three wallpapers are served; the count check on the stored response below relies on
        // this.
        TestApi.start(wallpapers = 3)
        // Cleared first, so the assertion on Consts.updatesItem can only pass if the updates call
        // sets it during this run.
        Consts.updatesItem = null
        val got = callApis()
        assertEquals("feedback@example.com", (got["update"] as UpdateItem).feedback_mail)
        assertEquals("Update", (got["updates"] as List<UpdateData>)[0].link_text)
        assertEquals("1", Consts.updatesItem!!.data[0].app_ver)
        assertTrue((got["appshare"] as String).contains("share.jpg"))
        // Both ad entries must carry a banner, and their identifiers must come back in
        // link-then-package order.
        val ads = (got["ads"] as List<WallpaperData>).map { it.modelBanner!! }
        assertEquals(listOf(Consts.LINK_ID, Consts.PAKAGE_ID), ads.map { it.modelIdentifier })
        // Every content item must point at a 128px wallpaper image whose name starts with w00.
        assertTrue((got["contents"] as List<WallpaperData>).all { it.wallpaperImage!!.contains("/wallpapers/128px/w00") })
        // The wallpaper call is also expected to store its raw response under WALLPAPER_RESPONSE,
        // with the served count of 3.
        assertTrue(StoreUserData(app).getString(Consts.WALLPAPER_RESPONSE)!!.contains("\"count\":3"))
    }

    @Test
    fun apiModelsReportOfflineAndBadAnswers() {
        // Zero wallpapers makes the contents call fail as well, so in the second round all five
        // models report the same failure.
        TestApi.start(wallpapers = 0)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Kept so the real network info can be restored after the offline round.
        val online = cm.activeNetworkInfo
        // With no active network, every model must answer with the offline message; toSet
        // collapses the five answers to one.
        shadowOf(cm).setActiveNetworkInfo(null)
        assertEquals(setOf("no internet connection"), callApis().values.toSet())
        shadowOf(cm).setActiveNetworkInfo(online)
        // broken documents, and no wallpapers at all
        for (file in listOf("settings.json", "updates.json", "appshare.json", "ads.json")) TestApi.write(file, "{")
        // The four documents were overwritten with a lone brace, so parsing fails, and the
        // contents call finds no wallpapers; all five calls must report the retry message.
        assertEquals(setOf("try again later"), callApis().values.toSet())
    }

    private fun host(): Pair<BaseActivity, View> {
        // setup() takes the activity through create, start and resume so its views exist; the
        // content view is what the share calls receive as their view argument.
        val a = Robolectric.buildActivity(PreviewActivity::class.java).setup().get()
        return a to a.findViewById(android.R.id.content)
    }

    /**
     * Share calls are expected to start a chooser. This pops the next started activity, so each
     * call is read once, and returns the intent wrapped in EXTRA_INTENT.
     */
    private fun sent(a: Activity): Intent = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT)!!

    private fun stream(a: Activity) = sent(a).getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString()

    private fun snack(a: Activity): String? {
        // Idles one second of fake time so a posted snackbar is on screen before its text is read;
        // returns null when no snackbar view exists.
        looper.idleFor(Duration.ofSeconds(1))
        return a.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
    }

    @Test
    fun shareCallsBuildTheirIntents() {
        // Marks the five target apps as installed. With both WhatsApp packages present, the last
        // assertion expects the business package to be chosen.
        val pm = shadowOf(app.packageManager)
        for (p in listOf("com.instagram.android", "com.facebook.katana", "com.facebook.orca", "com.whatsapp", "com.whatsapp.w4b"))
            pm.installPackage(PackageInfo().apply { packageName = p })
        // Story sharing needs an activity that accepts ACTION_SEND for images, so one is
        // registered under the Instagram package.
        val story = ComponentName("com.instagram.android", "x.StoryShareHandlerActivity")
        pm.addActivityIfNotPresent(story)
        pm.addIntentFilterForActivity(story, IntentFilter(Intent.ACTION_SEND).apply { addDataType("image/*") })
        val (a, v) = host()
        val file = File(app.filesDir, "w.jpg")
        // Even an empty text must get Utils.BITLY_LINK appended.
        a.shareToAll(v, "")
        assertTrue(sent(a).getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(Utils.BITLY_LINK))
        a.shareToAll(v, null, file)
        assertEquals("file://$file", stream(a))
        a.shareToInstagram(v, file.path)
        assertEquals("com.instagram.android", sent(a).`package`)
        // the stream is attached once the story activity is found
        a.shareToInstagramStory(v, null, file)
        assertEquals("file://$file", stream(a))
        // Facebook receives the text as EXTRA_TEXT; Messenger, given a file path, must send no
        // text at all.
        a.shareToFacebook(v, "hello", "")
        sent(a).let { assertEquals("com.facebook.katana", it.`package`); assertEquals("hello", it.getStringExtra(Intent.EXTRA_TEXT)) }
        a.shareToMessenger(v, "hi", file.path)
        sent(a).let { assertEquals("com.facebook.orca", it.`package`); assertNull(it.getStringExtra(Intent.EXTRA_TEXT)) }
        a.shareToWhatsApp(v, file.path)
        sent(a).let { assertEquals("com.whatsapp.w4b", it.`package`); assertEquals("*/*", it.type) }
    }

    @Test
    fun missingAppsGiveTheirSnackbarsAndFeedFallsBackToAll() {
        val (a, v) = host()
        // Runs each share with none of the apps installed and records, in call order, the snackbar
        // text each one shows; story sharing reuses Instagram's message.
        val shown = listOf({ a.shareToInstagram(v, "") }, { a.shareToFacebook(v, "", "") }, { a.shareToInstagramStory(v, null, null) },
            { a.shareToMessenger(v, "", "") }, { a.shareToWhatsApp(v, "") }).map { it(); snack(a) }
        assertEquals(listOf(R.string.need_insta_install, R.string.need_fb_install, R.string.need_insta_install,
            R.string.need_fb_message_install, R.string.need_wa_install).map { app.getString(it) }, shown)
        // None of the five calls may have started an activity.
        assertNull(shadowOf(a).nextStartedActivity)
        // Feed sharing does not require Instagram: it falls back to a chooser intent that names no
        // package.
        a.shareToInstagramFeed(v, null, File("f.jpg"))
        assertNull(sent(a).`package`)
    }

    // denies the request, presses Ok on the dialog shown; answers its message
    private fun deny(a: Activity, rationale: Boolean): String {
        // true stands for a plain denial; false stands for never ask again, which moves Ok onto
        // the settings path.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, rationale)
        // Delivers the denial straight to the result callback without any system dialog.
        a.onRequestPermissionsResult(101, arrayOf(WRITE_EXTERNAL_STORAGE), intArrayOf(PERMISSION_DENIED))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Pressing Ok runs the dialog's follow-up action; idling lets that action finish before
        // the message is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        looper.idle()
        return shadowOf(dialog).message.toString()
    }

    @Test
    fun storagePermissionFlow() {
        val (a, _) = host()
        var allowed = 0
        val delegate = object : BaseActivity.PermissonDelegate { override fun onAllow() { allowed++ } }
        // The permission is not granted yet, so this first call must request
        // WRITE_EXTERNAL_STORAGE instead of calling onAllow.
        a.checkAndRequestPermissions(delegate)
        val first = shadowOf(a).lastRequestedPermission
        assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE), first.requestedPermissions)
        // A grant result calls onAllow once.
        a.onRequestPermissionsResult(101, arrayOf(WRITE_EXTERNAL_STORAGE), intArrayOf(PERMISSION_GRANTED))
        assertEquals(1, allowed)
        // denied: Ok asks again; never ask again: Ok opens the app's settings page
        assertTrue(deny(a, true).endsWith("Please Allow Storage Permission."))
        // Ok after a plain denial must issue a new request, which shows up as a different
        // lastRequestedPermission object.
        assertNotSame(first, shadowOf(a).lastRequestedPermission)
        assertTrue(deny(a, false).endsWith("Open setting and allow permission."))
        val settings = shadowOf(a).nextStartedActivity
        // Action and data are compared as one pair; the data must name this app's package.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:com.braderel", settings.action to settings.dataString)
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        // Once the permission is granted, the check calls onAllow at once and makes no new
        // request.
        a.checkAndRequestPermissions(delegate)
        assertEquals(2, allowed)
    }

    @Test
    fun parseContentAsItsCommentSays() {
        // A bound reference to the host's parseContent. The expected rules: a repeated key keeps
        // its last value (a=1&b=2&a=3 gives a=3, b=2); a=b=c gives a to b; a part without = is
        // skipped; an empty string gives an empty map.
        val parse = host().first::parseContent
        assertEquals(listOf(mapOf("a" to "3", "b" to "2"), mapOf("a" to "b"), mapOf("a" to "1"), mapOf()),
            listOf(parse("a=1&b=2&a=3"), parse("a=b=c"), parse("a=1&b&c=2"), parse("")))
    }

    @Test
    fun screenshotOfLaidOutViewStoredAsJpeg() {
        // Exact measure specs give the parentless View a fixed 40 by 30 size.
        val exactly = { n: Int -> View.MeasureSpec.makeMeasureSpec(n, View.MeasureSpec.EXACTLY) }
        // Measure and layout are both needed before drawing, because an unlaid view has zero size.
        val view = View(app).apply { measure(exactly(40), exactly(30)); layout(0, 0, 40, 30) }
        val file = ScreenshotUtils.store(app, ScreenshotUtils.loadBitmapFromView(view), "s.jpg", File(app.filesDir, "shots"))
        // The first two bytes must be the JPEG start-of-image marker; masking with 0xFF turns the
        // signed bytes into 0..255.
        assertEquals(listOf(0xFF, 0xD8), file.readBytes().take(2).map { it.toInt() and 0xFF })
        // Decoding the file back checks that the stored image kept the 40 by 30 size.
        BitmapFactory.decodeFile(file.path).let { assertEquals(40 to 30, it.width to it.height) }
    }

    @Test
    fun coroutineAsyncTaskRunsInBackgroundThenOnMain() {
        // Slots for the threads seen by pre-execute, background work and post-execute, in that
        // order.
        val threads = arrayOfNulls<Thread>(3)
        var result: String? = null
        object : CoroutineAsyncTask<String, Unit, String>() {
            override fun onPreExecute() { threads[0] = Thread.currentThread() }
            override fun doInBackground(vararg params: String): String? { threads[1] = Thread.currentThread(); return params.joinToString("") }
            override fun onPostExecute(r: String?) { threads[2] = Thread.currentThread(); result = r }
        }.execute("a", "b")
        // Polls until onPostExecute has set the result.
        TestApi.waitUntil { result != null }
        val main = Looper.getMainLooper().thread
        // Pre-execute and post-execute must run on the main thread and background work on another
        // thread; the params a and b are joined in order into ab.
        assertEquals(listOf("ab", main, main), listOf(result, threads[0], threads[2]))
        assertNotEquals(main, threads[1])
    }

    @Test
    fun helpersFollowTheirRules() {
        val map = hashMapOf("k" to arrayListOf(1))
        // putNewList replaces the existing entry with a new empty list and returns it, so only the
        // added 2 remains.
        map.putNewList("k").add(2)
        assertEquals(listOf(2), map["k"])
        // 7.scaleAndOffset(3, 2, 1) must give 11, and a zero second argument must throw
        // ArithmeticException.
        assertEquals(11, 7.scaleAndOffset(3, 2, 1))
        assertThrows(ArithmeticException::class.java) { 1.scaleAndOffset(1, 0, 0) }
        // lengthPlus on a null String with 2 must give 6.
        assertEquals(6, (null as String?).lengthPlus(2))
        val minusOne = -1
        // Adding a negative Int to a UInt is expected to subtract: 5u plus -1 gives 4u.
        assertEquals(4u, 5u + minusOne)
        // Utils.canClick: one click a second
        looper.idleFor(Duration.ofSeconds(2))
        // Back-to-back calls: the first is allowed and the second, within the same second, is
        // refused; one more second later a call passes again.
        assertEquals(listOf(true, false), listOf(Utils.canClick(), Utils.canClick()))
        looper.idleFor(Duration.ofSeconds(1))
        assertTrue(Utils.canClick())
    }
}
