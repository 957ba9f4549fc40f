/*
 * Acts as a shared parent activity: onCreate sets up per-screen state, and subclasses get helpers
 * for ads, in-app review, storage permission and sharing. onCreate must run first, because it
 * fills the lateinit activity, job and storeUserData that the other helpers read, and it registers
 * with DroidNet until onDestroy. checkAdCount throttles full-screen ads with a stored counter. The
 * stored AD_STATUS value then routes each attempt through the app-level Facebook and AdMob
 * helpers, with a 3000 ms main-thread timeout that reloads an ad that has not arrived. Permission
 * requests keep the caller's delegate in a field so the system result callback can resume it, and
 * the share helpers build ACTION_SEND intents aimed at given packages and report failures with a
 * snackbar.
 */
package com.braderel.base

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.facebook.ads.InterstitialAd
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.braderel.R
import com.braderel.adnetworks.AdmobUtils
import com.braderel.adnetworks.FacebookAdUtils
import com.braderel.api.RetrofitHelper
import com.braderel.checkinternet.DroidListener
import com.braderel.checkinternet.DroidNet
import com.braderel.utility.Consts
import com.braderel.utility.StoreUserData
import com.braderel.utility.Utils
import com.evlalor.addSticker.screenshot.ScreenshotUtils

import java.io.File
import java.util.ArrayList
import java.util.HashMap

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import okhttp3.ResponseBody

import retrofit2.Call

/**
 * Subclasses get a coroutine scope on the main dispatcher tied to this activity's lifetime and a
 * DroidListener hook; both depend on onCreate having run before they are used.
 */
open class BaseActivity : AppCompatActivity(),DroidListener, CoroutineScope {

    /**
     * Set to this in onCreate. trackScreen, hasStoragePermission and the share methods pass it
     * where a context is needed, so they throw if called before onCreate.
     */
    lateinit var activity: AppCompatActivity
    /**
     * Prints uncaught coroutine failures. It is not part of coroutineContext, so it applies only
     * to coroutines that are given it explicitly.
     */
    val coroutineHandler: CoroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
        throwable.printStackTrace()
    }
    /**
     * Parent of every coroutine launched through this scope; it is created in onCreate and
     * cancelled in onDestroy, which cancels its children too.
     */
    lateinit var job: Job
    /**
     * Holds the ad counter and the AD_STATUS value read by the ad flow; it is created in onCreate,
     * so ad methods must not run earlier.
     */
    lateinit var storeUserData: StoreUserData

    lateinit var manager: ReviewManager
    /**
     * Stays null until the request made in initForReview completes successfully; askForReview does
     * nothing while it is null.
     */
    var reviewInfo: ReviewInfo? = null

    /**
     * Neither dialog is created here. showLoading, showProgress and the dismiss methods do nothing
     * while the matching field is null, so a subclass has to assign it.
     */
    var loadingDialog: Dialog? = null
    var progressDialog1: Dialog? = null
    private var mDroidNet: DroidNet? = null
    var isNetworkAvailable = true

    /**
     * This activity's own AdmobUtils, initialised and preloaded in onCreate; the interstitial flow
     * in showFullAd and tryWithAdmobFullAd reads MyApplication's admobUtils instead.
     */
    var admobUtils: AdmobUtils? = null

    var interstitialAd: InterstitialAd? = null
    /**
     * Request code matched in onRequestPermissionsResult; results carrying any other code go to
     * the superclass.
     */
    private val MY_PERMISSIONS_REQUEST: Int = 101
    /**
     * Request code for the app-details settings screen opened after a permanent denial; its result
     * is not handled in this class.
     */
    private var REQUEST_PERMISSION_SETTING = 102
    /**
     * Caller's callback saved by checkAndRequestPermissions so that the asynchronous permission
     * result, and the retry dialog, can resume it.
     */
    private var permissonDelegate: PermissonDelegate? = null
    var call: Call<ResponseBody>? = null

    val retrofitHelper: RetrofitHelper = RetrofitHelper()
    /**
     * Read from retrofitHelper once, when this activity instance is constructed.
     */
    val hashMap: HashMap<String, String> = retrofitHelper.fieldMap
    var progressDialog: Dialog? = null
    var mLastClickTime: Long = 0

    /**
     * Removes any pending timeout post of runnable. Removing when nothing is posted has no effect,
     * so the ad callbacks can call this unconditionally.
     */
    private fun cancelHandlerifExist() {
        try {
            timeOutHandler.removeCallbacks(runnable)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Chooses an ad network by the stored AD_STATUS value. For 0 or 2 it attaches a Facebook
     * listener and shows a loaded ad at once; if none is loaded, it starts a new Facebook load. It
     * then either falls back to AdMob right away (2) or posts the 3000 ms timeout (0). Any other
     * value goes straight to AdMob. Example: AD_STATUS 2 with no Facebook ad ready reloads
     * Facebook for a later call and tries AdMob in this same call.
     */
    private fun showFullAd() {
        try {
            if(storeUserData.getInt("AD_STATUS") == 0 || storeUserData.getInt("AD_STATUS") == 2) {
                MyApplication.instance!!.facebookAdUtilsMain!!.adListener =
                    object : FacebookAdUtils.CAdListener {
                        // Under AD_STATUS 0, the value for which showFullAd posts the timeout, the
                        // pending timeout is cancelled before the ad is shown.
                        override fun onAdLoaded() {
                            if(storeUserData.getInt("AD_STATUS") == 0) {
                                cancelHandlerifExist()
                            }
                            MyApplication.instance!!.facebookAdUtilsMain!!.showFullAd()
                        }

                        // On failure the listener is detached before reloading, so the retry load
                        // reports to nobody; under AD_STATUS 2 the request then moves on to AdMob.
                        override fun onAdFailed() {
                            if(storeUserData.getInt("AD_STATUS") == 0) {
                                cancelHandlerifExist()
                            }
                            MyApplication.instance!!.facebookAdUtilsMain!!.adListener = null
                            MyApplication.instance!!.facebookAdUtilsMain!!.loadFullAd()

                            if(storeUserData.getInt("AD_STATUS") == 2) {
                                tryWithAdmobFullAd()
                            }
                        }

                        override fun onAdShown() {
                        }

                        // After the ad is closed, the next one is preloaded without a listener, so
                        // a later showFullAd call can find it ready through isFullAdLoaded.
                        override fun onAdClosed() {
                            MyApplication.instance!!.facebookAdUtilsMain!!.adListener = null
                            MyApplication.instance!!.facebookAdUtilsMain!!.loadFullAd()
                        }
                    }

                if (MyApplication.instance!!.facebookAdUtilsMain!!.isFullAdLoaded()) {
                    MyApplication.instance!!.facebookAdUtilsMain!!.showFullAd()
                } else {
                    // The listener set above is detached before this load, so the load does not
                    // show an ad when it arrives; it only prepares one for a later call.
                    MyApplication.instance!!.facebookAdUtilsMain!!.adListener = null
                    MyApplication.instance!!.facebookAdUtilsMain!!.loadFullAd()

                    if(storeUserData.getInt("AD_STATUS") == 2) {
                        tryWithAdmobFullAd()
                    } else {
                        // AD_STATUS 0: runnable fires after 3000 ms and, if the Facebook ad is
                        // still not loaded, starts another load.
                        timeOutHandler.postDelayed(runnable, 3000)
                    }
                }
            } else {
                tryWithAdmobFullAd()
            }
        } catch (e: Exception) {
            // If anything above throws, the Facebook listener is cleared; AD_STATUS 1 or 2 then
            // falls back to AdMob, while 0 shows nothing.
            e.printStackTrace()
            MyApplication.instance!!.facebookAdUtilsMain!!.adListener = null

            if (storeUserData.getInt("AD_STATUS") == 1 || storeUserData.getInt("AD_STATUS") == 2) {
               tryWithAdmobFullAd()
            }

        }
    }

    /**
     * Shows the app-level AdMob interstitial if one is ready. Otherwise it starts a load with the
     * listener attached and posts the 3000 ms timeout. If the load reports back before the
     * timeout, the listener cancels the timeout and shows the ad. Once runnable has fired, it
     * detaches the listener, so a late load is kept for next time instead of appearing.
     */
    private fun tryWithAdmobFullAd() {
        try {
            MyApplication.instance!!.admobUtils!!.adListener = object : AdmobUtils.CAdListener {
                override fun onAdLoaded() {
                    cancelHandlerifExist()
                    MyApplication.instance!!.admobUtils!!.showFullAd()
                }

                // Failure ends in a fresh load with no listener, leaving an ad ready for the next
                // call instead of showing one now.
                override fun onAdFailed() {
                    cancelHandlerifExist()
                    MyApplication.instance!!.admobUtils!!.adListener = null
                    MyApplication.instance!!.admobUtils!!.loadFullAd()
                }

                override fun onAdShown() {
                }

                override fun onAdClosed() {
                    MyApplication.instance!!.admobUtils!!.adListener = null
                    MyApplication.instance!!.admobUtils!!.loadFullAd()
                }
            }

            if (MyApplication.instance!!.admobUtils!!.isFullAdLoaded()) {
                MyApplication.instance!!.admobUtils!!.showFullAd()
            } else {
                MyApplication.instance!!.admobUtils!!.loadFullAd()
                timeOutHandler.postDelayed(runnable, 3000)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            MyApplication.instance!!.admobUtils!!.adListener = null
        }
    }

    /**
     * Built with the no-argument constructor while the activity is being constructed, so it posts
     * to the main thread's looper.
     */
    private val timeOutHandler = Handler()

    // Reloads the full screen ad if it did not load within the timeout
    private val runnable = Runnable {
        // AD_STATUS is re-read when the timeout fires: 0 checks the Facebook ad and every other
        // value checks the AdMob ad. An ad that did load is left alone; an unloaded one is
        // reloaded without a listener, so it will not appear late.
        if (storeUserData.getInt("AD_STATUS") == 0) {
            if (!MyApplication.instance!!.facebookAdUtilsMain!!.isFullAdLoaded()) {
                MyApplication.instance!!.facebookAdUtilsMain!!.adListener = null
                MyApplication.instance!!.facebookAdUtilsMain!!.loadFullAd()
            }
        } else {
            if (!MyApplication.instance!!.admobUtils!!.isFullAdLoaded()) {
                MyApplication.instance!!.admobUtils!!.adListener = null
                MyApplication.instance!!.admobUtils!!.loadFullAd()
            }
        }

    }


    /**
     * Callback run once the write-storage permission is held; it is set through
     * checkAndRequestPermissions.
     */
    interface PermissonDelegate {
        fun onAllow()
    }

    /**
     * Reports the fixed screen name "Home Screen" to Firebase Analytics for whichever subclass is
     * being created. A failure, including a null app instance or analytics object, is only logged.
     */
    private fun trackScreen() {
        try {
            val firebaseAnalytics = MyApplication.instance!!.mFirebaseAnalytics!!
            firebaseAnalytics.setCurrentScreen(activity,"Home Screen",null)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Dismisses only when the dialog exists and is showing, so repeated calls, or calls before a
     * subclass assigns it, do nothing.
     */
    fun dismissLoading() {
        try {
            if (loadingDialog != null && loadingDialog!!.isShowing) loadingDialog!!.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun dismissProgress() {
        try {
            if (progressDialog1 != null && progressDialog1!!.isShowing) progressDialog1!!.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Coroutines launched from this activity run on the main thread as children of job; reading
     * this before onCreate sets job throws, because job is lateinit.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job


    /**
     * Shows the loading dialog only if it exists and is not already showing. After show() it
     * clears FLAG_NOT_FOCUSABLE on the dialog's window so that window can take focus.
     */
    fun showLoading() {
        try {
            if (loadingDialog != null && !loadingDialog!!.isShowing) {
                loadingDialog!!.show()
                loadingDialog!!.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Same pattern as showLoading, applied to progressDialog1, which dismissProgress closes.
     */
    fun showProgress() {
        try {
            if (progressDialog1 != null && !progressDialog1!!.isShowing) {
                progressDialog1!!.show()
                progressDialog1!!.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        }
        hideSystemUI()
        // Order matters here: activity, job and storeUserData are set before anything that reads
        // them, and trackScreen runs last because it uses activity.
        activity = this
        job = Job()
        storeUserData = StoreUserData(this)
        // Requires DroidNet to have been initialised; otherwise the !! throws here and the
        // activity fails to start. The listener added next is removed in onDestroy.
        mDroidNet = DroidNet.instance!!
        mDroidNet!!.addInternetConnectivityListener(this)
        // Starts preloading an interstitial with the R.string.admob_tap_full_id unit as soon as
        // the activity is created.
        admobUtils = AdmobUtils(this)
        admobUtils!!.initFullAd(getString(R.string.admob_tap_full_id))
        admobUtils!!.loadFullAd()

        trackScreen()
    } //onCreate

    /**
     * Creates the review manager and stores the ReviewInfo from a completed, successful request.
     * askForReview can launch the flow only after that callback has run, and exceptions here are
     * only logged.
     */
    fun initForReview() {
        try {
            manager = ReviewManagerFactory.create(this)
            manager.requestReviewFlow().addOnFailureListener {}
            manager.requestReviewFlow().addOnSuccessListener {
            }
            // Only this request's result is kept in reviewInfo.
            val request = manager.requestReviewFlow()
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    reviewInfo = task.result
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Launches the in-app review flow with the ReviewInfo saved by initForReview. While that is
     * null, because initForReview was not called or its request has not finished, nothing happens
     * and manager is not touched.
     */
    fun askForReview() {
        try {
            Log.d("==>TestData", "askForRevieww: $reviewInfo")
            if (reviewInfo != null) {
                val flow = manager.launchReviewFlow(this@BaseActivity, reviewInfo!!)
                flow.addOnFailureListener { }.addOnCompleteListener {
                }.addOnSuccessListener {
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Counts calls in storeUserData under Consts.KEY_FULLSCREEN_AD and tries an ad on every 14th.
     * Example: a stored 13 becomes 14, checkDisplayAd runs and the counter resets to 0, so the
     * next attempt comes 14 calls later. Subclasses can override the cadence because the method is
     * open.
     */
    open fun checkAdCount() {
        storeUserData.setInt(Consts.KEY_FULLSCREEN_AD, storeUserData.getInt(Consts.KEY_FULLSCREEN_AD) + 1)
        if (storeUserData.getInt(Consts.KEY_FULLSCREEN_AD) == 14) {
            checkDisplayAd()
            storeUserData.setInt(Consts.KEY_FULLSCREEN_AD, 0)
        }
    }

    /**
     * Premium users never reach showFullAd; the premium flag is read from the app instance on each
     * call.
     */
    open fun checkDisplayAd() {
        if (!MyApplication.instance!!.isPremiumVersion) {
            showFullAd()
        }
    }

    /**
     * True only when both the read and the write external-storage permissions are granted.
     */
    fun hasStoragePermission(): Boolean {
        val writePermission = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val readPermission = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        return writePermission == PackageManager.PERMISSION_GRANTED &&
                readPermission == PackageManager.PERMISSION_GRANTED
    }

    fun checkSaveDir() {
        try {
            // Writes the directory from ScreenshotUtils under STORAGE_PATH, but only while storage
            // permissions are held and a STORAGE_PATH value is already present.
            if (hasStoragePermission()) {
                if (storeUserData.getString("STORAGE_PATH") != null) {
                    val storePath = ScreenshotUtils.getMainDirectoryName(activity).absolutePath
                    storeUserData.setString("STORAGE_PATH", storePath)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Handles only MY_PERMISSIONS_REQUEST, and only the first entry of each array. Other
        // codes, and any exception raised while handling, are passed to the superclass.
        try {
            if (requestCode == MY_PERMISSIONS_REQUEST) {
                if (permissions.isNotEmpty()) {
                    val permission = permissions[0]
                    // Granted: resume the saved delegate. The request is sent only on API 23 and
                    // up, so the version check matches the only case this result can come from.
                    if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        //permission is Granted Do your action
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            permissonDelegate!!.onAllow()
                        }
                    } else {
                        //permission is denied (this is the first time, when "never ask again" is not checked) so ask again explaining the usage of permission
                        //shouldShowRequestPermissionRationale will return true
                        //show the dialog or snackbar saying its necessary and try again otherwise proceed with setup.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(
                                this,
                                permission
                            )
                        ) {
                            //permission is denied (and never ask again is  checked)
                            //shouldShowRequestPermissionRationale will return false
                            val builder: AlertDialog.Builder
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                builder =
                                    AlertDialog.Builder(this)
                            } else {
                                builder = AlertDialog.Builder(this)
                            }
                            builder.setTitle("Storage Permission")
                            builder.setMessage("Storage permission is mandatory, Open setting and allow permission.")
                                .setPositiveButton(
                                    "Ok",
                                    object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface?, which: Int) {
                                            dialog!!.cancel()
                                            val intent: Intent =
                                                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                            // A package: URI naming this app makes
                                            // ACTION_APPLICATION_DETAILS_SETTINGS open this app's
                                            // own settings page.
                                            var uri: Uri = Uri.fromParts(
                                                "package",
                                                this@BaseActivity.getPackageName(),
                                                null
                                            )
                                            intent.setData(uri)
                                            startActivityForResult(
                                                intent,
                                                REQUEST_PERMISSION_SETTING
                                            );
                                        }
                                    }).setNegativeButton("Cancel", object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface?, which: Int) {
                                        dialog?.cancel()
                                        finish()
                                    }
                                })
                                .show()
                        } else {
                            // Rationale allowed: Ok repeats the request with the saved delegate,
                            // and Cancel closes the activity.
                            val builder: AlertDialog.Builder
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                builder =
                                    AlertDialog.Builder(this)
                            } else {
                                builder = AlertDialog.Builder(this)
                            }
                            builder.setTitle("Storage Permission")
                            builder.setMessage("Storage permission is mandatory, Please Allow Storage Permission.")
                                .setPositiveButton(
                                    "Ok",
                                    object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface?, which: Int) {
                                            // Re-enters checkAndRequestPermissions, which can
                                            // raise another system prompt and another call to
                                            // onRequestPermissionsResult.
                                            this@BaseActivity.checkAndRequestPermissions(this@BaseActivity.permissonDelegate!!)
                                        }
                                    }).setNegativeButton("Cancel", object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface?, which: Int) {
                                        dialog?.cancel()
                                        finish()
                                    }
                                })
                                .show()
                        }
                    }
                }
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Saves the delegate, then requests WRITE_EXTERNAL_STORAGE if it is missing. Below API 23, or
     * when the permission is already granted, onAllow runs immediately. Otherwise it runs later
     * from onRequestPermissionsResult if the user grants it. Only the write permission is checked
     * here, unlike hasStoragePermission.
     */
    fun checkAndRequestPermissions(permisson: PermissonDelegate) {
        this.permissonDelegate = permisson
        val writePermission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val permissionRequest = ArrayList<String>()


        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            permissionRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (permissionRequest.isNotEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissionRequest.toTypedArray(), MY_PERMISSIONS_REQUEST)
            } else {
                permissonDelegate!!.onAllow()
            }
        } else {
            permissonDelegate!!.onAllow()
        }

    }

    fun hideSystemUI() {
    }

    fun showSystemUI() {
        window.decorView.apply {
            // Shows the system bars by removing all the flags
            // except for the ones that make the content appear under the system bars.
            systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }
    }

    override fun onResume() {
        super.onResume()
        // hideSystemUI runs 160 ms after resume, on a Handler bound to the main looper, rather
        // than inside onResume itself.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                hideSystemUI()
            }
        }, 160)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemUI()
    }

    /**
     * Cancels job, and with it every coroutine started through this scope, then unregisters from
     * DroidNet so it stops calling this destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
        mDroidNet!!.removeInternetConnectivityChangeListener(this)
    }


    override fun onInternetConnectivityChanged(isConnected: Boolean) {
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        hideSystemUI()
    }

    /**
     * Splits "key=value" pairs on "&". Example: "id=5&type=gif" gives {id=5, type=gif}, and for
     * "a=1=2" only "1" is kept for a. A later duplicate key overwrites an earlier one. A pair with
     * no "=" throws at list[1], which ends parsing but still returns the pairs read before it; an
     * empty input therefore returns an empty map.
     */
    fun parseContent(deepLinkContent: String): HashMap<String, String> {
        val map = HashMap<String, String>()
        try {
            val schemeList = deepLinkContent.split("&")
            for (i in schemeList.indices) {
                val list = schemeList[i].split("=")
                map[list[0]] = list[1]
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return map
    }

    fun shareToAll(view: View, filePath: String) {
        try {
            val sharingIntent = Intent()
            sharingIntent.action = Intent.ACTION_SEND
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (filePath.isEmpty()) {
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, Utils.subject)
                sharingIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    view.context.getString(R.string.share_message) + " \n\n" + Utils.BITLY_LINK
                )
            }
            sharingIntent.type = "image/*"

            sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(filePath)))
            startActivity(Intent.createChooser(sharingIntent, view.context.getString(R.string.share_title)))
        } catch (e: Exception) {
            Utils.showSnackBar(
                view,
                view.context.getString(R.string.app_not_found)
            )
            e.printStackTrace()
        }
    }

    /**
     * A non-null bitmap wins over filePath: it is first saved into MediaStore under a timestamped
     * title and shared by the returned content URI. When both are null, only the subject and text
     * are sent.
     */
    fun shareToAll(view: View, bitmap: Bitmap?, filePath: File?) {
        try {
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "image/*"
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            if (bitmap != null) {
                val path = MediaStore.Images.Media.insertImage(
                    contentResolver,
                    bitmap,
                    "Image_" + System.currentTimeMillis(),
                    ""
                )
                sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path))
            } else if (filePath != null) {
                sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(filePath))
            }

            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, Utils.subject)
            sharingIntent.putExtra(
                Intent.EXTRA_TEXT,
                view.context.getString( R.string.share_message) + " \n\n" + Utils.BITLY_LINK
            )


            startActivity(
                Intent.createChooser(sharingIntent, view.context.getString( R.string.share_title))
            )
        } catch (e: Exception) {
            Utils.showSnackBar(
                view,
                view.context.getString( R.string.need_insta_install)
            )
            e.printStackTrace()
        }
    }

    /**
     * Aims the share at the com.instagram.android package but still goes through a chooser. When
     * that package is missing or anything throws, the need_insta_install snackbar is shown.
     */
    fun shareToInstagram(view: View, filePath: String) {
        try {
            if (Utils.isAppInstalled(activity, "com.instagram.android")) {
                val shareToInstagram = Intent(Intent.ACTION_SEND)
                shareToInstagram.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                shareToInstagram.setPackage("com.instagram.android")
                shareToInstagram.type = "image/*"
                shareToInstagram.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(filePath)))
                shareToInstagram.putExtra(Intent.EXTRA_SUBJECT, Utils.subject)
                shareToInstagram.putExtra(Intent.EXTRA_TEXT, view.context.getString( R.string.share_message) + " \n\n" + Utils.BITLY_LINK)
                startActivity(Intent.createChooser(shareToInstagram, view.context.getString( R.string.share_title)))
            } else {
                Utils.showSnackBar(
                    view,
                    view.context.getString(R.string.need_insta_install)
                )
            }
        } catch (e: Exception) {
            Utils.showSnackBar(
                view,
                view.context.getString(R.string.need_insta_install)
            )
            e.printStackTrace()
        }
    }

    /**
     * Scans the activities of com.instagram.android that accept the intent for the first class
     * name containing ShareHandlerActivity, ignoring case. With a bitmap, the image is saved to
     * MediaStore and the intent is pinned to that activity. With only a file, the file: URI is
     * attached and the package restriction picks the target. When nothing matches, no image is
     * attached. Without the app installed, it falls back to the bitmap/file shareToAll.
     */
    fun shareToInstagramFeed(view: View, bitmap: Bitmap?, filePath: File?) {
        try {
            if (Utils.isAppInstalled(activity, "com.instagram.android")) {
                val shareToInstagram = Intent(Intent.ACTION_SEND)
                shareToInstagram.type = "image/*"
                shareToInstagram.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                shareToInstagram.setPackage("com.instagram.android")
                val resInfoList: List<ResolveInfo> = packageManager.queryIntentActivities(shareToInstagram, 0);
                for (resolveInfo in resInfoList) {
                    val pkgName: String = resolveInfo.activityInfo.packageName;
                    if (pkgName.contains("com.instagram.android")) {
                        val className: String = resolveInfo.activityInfo.name;
                        if (className.contains("ShareHandlerActivity", true)) {
                            if (bitmap != null) {
                                val path = MediaStore.Images.Media.insertImage(
                                    contentResolver,
                                    bitmap,
                                    "Image_" + System.currentTimeMillis(),
                                    ""
                                )
                                shareToInstagram.putExtra(Intent.EXTRA_STREAM, Uri.parse(path))
                                shareToInstagram.setClassName(
                                    resolveInfo.activityInfo.packageName,
                                    resolveInfo.activityInfo.name
                                );
                            } else if (filePath != null) {
                                shareToInstagram.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(filePath))
                            }
                            break;
                        }
                    }
                }

                shareToInstagram.putExtra(Intent.EXTRA_SUBJECT, Utils.subject)
                shareToInstagram.putExtra(Intent.EXTRA_TEXT, view.context.getString( R.string.share_message) + " \n\n" + Utils.BITLY_LINK)

                // Started for a result, so the outcome is delivered to onActivityResult with
                // request code 1111.
                startActivityForResult(
                    Intent.createChooser(shareToInstagram, view.context.getString( R.string.share_title)),
                    1111
                )
            } else {
                shareToAll(view, bitmap, filePath)
            }
        } catch (e: Exception) {
            Utils.showSnackBar(
                view,
                view.context.getString(R.string.need_insta_install)
            )
            e.printStackTrace()
        }
    }

    /**
     * Runs the same scan as shareToInstagramFeed, but for a class name containing
     * StoryShareHandlerActivity. Unlike the feed version, it is started without a request code,
     * and a missing package shows need_insta_install instead of falling back to shareToAll.
     */
    fun shareToInstagramStory(view: View, bitmap: Bitmap?, filePath: File?) {
        try {
            if (Utils.isAppInstalled(activity, "com.instagram.android")) {
                val shareToInstagram = Intent(Intent.ACTION_SEND)
                shareToInstagram.type = "image/*"
                shareToInstagram.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                shareToInstagram.setPackage("com.instagram.android")
                val resInfoList: List<ResolveInfo> = packageManager.queryIntentActivities(shareToInstagram, 0);
                for (resolveInfo in resInfoList) {
                    val pkgName: String = resolveInfo.activityInfo.packageName;
                    if (pkgName.contains("com.instagram.android")) {
                        val className: String = resolveInfo.activityInfo.name;
                        if (className.contains("StoryShareHandlerActivity", true)) {
                            if (bitmap != null) {
                                val path = MediaStore.Images.Media.insertImage(
                                    contentResolver,
                                    bitmap,
                                    "Image_" + System.currentTimeMillis(),
                                    ""
                                )
                                shareToInstagram.putExtra(Intent.EXTRA_STREAM, Uri.parse(path))
                                shareToInstagram.setClassName(
                                    resolveInfo.activityInfo.packageName,
                                    resolveInfo.activityInfo.name
                                );
                            } else if (filePath != null) {
                                shareToInstagram.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(filePath))
                            }
                            break;
                        }
                    }
                }

                shareToInstagram.putExtra(Intent.EXTRA_SUBJECT, Utils.subject)
                shareToInstagram.putExtra(Intent.EXTRA_TEXT, view.context.getString( R.string.share_message) + " \n\n" + Utils.BITLY_LINK)

                startActivity(
                    Intent.createChooser(shareToInstagram, view.context.getString( R.string.share_title))
                )

            } else {
                Utils.showSnackBar(
                    view,
                    view.context.getString(R.string.need_insta_install)
                )
            }
        } catch (e: Exception) {
            Utils.showSnackBar(
                view,
                view.context.getString(R.string.need_insta_install)
            )
            e.printStackTrace()
        }
    }

    /**
     * content is sent as text only when filePath is empty, while the file: URI from filePath is
     * attached in every case. A missing com.facebook.katana or any exception gives the
     * need_fb_install snackbar.
     */
    fun shareToFacebook(view: View, content: String, filePath: String) {
        try {
            if (Utils.isAppInstalled(activity, "com.facebook.katana")) {
                val sharingIntent = Intent()
                sharingIntent.action = Intent.ACTION_SEND
                sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                sharingIntent.setPackage("com.facebook.katana")
                if (filePath.isEmpty()) {
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, content)
                }
                sharingIntent.type = "image/*"

                sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(filePath)))
                startActivity(Intent.createChooser(sharingIntent, view.context.getString( R.string.share_title)))
            } else {
                Utils.showSnackBar(
                    view,
                    view.context.getString(R.string.need_fb_install)
                )
            }
        } catch (e: Exception) {
            Utils.showSnackBar(
                view,
                view.context.getString(R.string.need_fb_install)
            )
            e.printStackTrace()
        }
    }

    /**
     * Same shape as shareToFacebook but aimed at com.facebook.orca, with need_fb_message_install
     * as the failure message.
     */
    fun shareToMessenger(view: View, content: String, filePath: String) {
        try {
            if (Utils.isAppInstalled(activity, "com.facebook.orca")) {
                val sharingIntent = Intent()
                sharingIntent.action = Intent.ACTION_SEND
                sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                sharingIntent.setPackage("com.facebook.orca")
                if (filePath.isEmpty()) {
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, content)
                }
                sharingIntent.type = "image/*"

                sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(filePath)))
                startActivity(Intent.createChooser(sharingIntent, view.context.getString( R.string.share_title)))
            } else {
                Utils.showSnackBar(
                    view,
                    view.context.getString(R.string.need_fb_message_install)
                )
            }
        } catch (e: Exception) {
            Utils.showSnackBar(
                view,
                view.context.getString(R.string.need_fb_message_install)
            )
            e.printStackTrace()
        }
    }

    /**
     * Prefers the com.whatsapp.w4b package and falls back to com.whatsapp; when neither is
     * installed, it shows need_wa_install.
     */
    fun shareToWhatsApp(view: View, filePath: String) {
        try {
            var appInstalled = Utils.isAppInstalled(activity, "com.whatsapp.w4b")
            if (appInstalled) {
                val waIntent = Intent()
                waIntent.action = Intent.ACTION_SEND
                waIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                waIntent.setPackage("com.whatsapp.w4b")

                if (filePath.isEmpty()) {
                    // Add message and link when there is no image
                    waIntent.putExtra(Intent.EXTRA_SUBJECT, Utils.subject)
                    waIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        view.context.getString( R.string.share_message) + " \n\n" + Utils.BITLY_LINK
                    )
                }
                waIntent.type = "text/plain"
                waIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(filePath)))
                waIntent.type = "*/*"

                startActivity(Intent.createChooser(waIntent, view.context.getString( R.string.share_title)))
            } else {
                appInstalled = Utils.isAppInstalled(activity, "com.whatsapp")
                if (appInstalled) {
                    val waIntent = Intent()
                    waIntent.action = Intent.ACTION_SEND
                    waIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    waIntent.setPackage("com.whatsapp")

                    if (filePath.isEmpty()) {
                        // Add message and link when there is no image
                        waIntent.putExtra(Intent.EXTRA_SUBJECT, Utils.subject)
                        waIntent.putExtra(
                            Intent.EXTRA_TEXT,
                            view.context.getString( R.string.share_message) + " \n\n" + Utils.BITLY_LINK
                        )
                    }

                    waIntent.type = "text/plain"
                    waIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(filePath)))
                    waIntent.type = "*/*"

                    startActivity(Intent.createChooser(waIntent, view.context.getString( R.string.share_title)))
                } else {
                    Utils.showSnackBar(
                        view,
                        view.context.getString(R.string.need_wa_install)
                    )
                }
            }
        } catch (e: Exception) {
            Utils.showSnackBar(
                view,
                view.context.getString(R.string.need_wa_install)
            )
            e.printStackTrace()
        }
    }

}
