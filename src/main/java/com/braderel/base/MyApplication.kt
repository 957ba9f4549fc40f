/*
 * Acts as the process-wide Application that sets up app services at startup and serves the server
 * settings to the rest of the app. onCreate creates the preference store first, then starts the
 * device-token and analytics task, the settings fetch and the ad loaders. fetchSettings saves the
 * raw settings JSON and clears moduleContent, and getSettingContents parses that JSON again on the
 * next call. The update, link and share getters all read from that parsed object. Preference keys
 * such as ANDROID_DEVICE_TOKEN and KEY_IS_INSTALL_SEND pass state between the steps.
 */
package com.braderel.base

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.StrictMode
import android.util.Log
import androidx.multidex.MultiDex
import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.braderel.R
import com.braderel.adnetworks.AdmobUtils
import com.braderel.adnetworks.FacebookAdUtils
import com.braderel.api.RetrofitHelper
import com.braderel.checkinternet.DroidNet
import com.braderel.model.ModuleContent
import com.braderel.pojo.WallpaperData
import com.braderel.utility.AndroidDeviceIdentifier
import com.braderel.utility.Consts
import com.braderel.utility.OneSignalNotificationOpenHandler
import com.braderel.utility.ServiceHelper
import com.braderel.utility.StoreUserData
import com.braderel.utility.Utils
import com.onesignal.OneSignal
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Response

class MyApplication : Application() {
    lateinit var storeUserData: StoreUserData
    private lateinit var serviceHelper: ServiceHelper
    var moduleContent: ModuleContent? = null
    var admobUtils: AdmobUtils? = null
    var facebookAdUtilsMain: FacebookAdUtils? = null
    /**
     * Holds no value in this class; other code can set and read it through the application
     * instance.
     */
    var tempBitmap: Bitmap? = null
    var mFirebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Runs when the object is constructed, before attachBaseContext and onCreate, so the companion
     * instance is already set when admobInit and SeparatedTask dereference it with !!.
     */
    init {
        instance = this
        System.loadLibrary("native-lib")
    }

    override fun onCreate() {
        super.onCreate()

        // Created before every other startup step, because the token task, the install call and
        // the settings callback all write through it.
        storeUserData = StoreUserData(this)
        serviceHelper = ServiceHelper()

        DroidNet.init(this)
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        builder.detectFileUriExposure()

        // Does no background work: it stores the device token and gets Analytics before, then
        // starts OneSignal and schedules the install call after.
        SeparatedTask().execute()
        fetchSettings()
        facebookAdInit()
        admobInit()
        // A shared placeholder item whose type marks it as a progress row rather than a wallpaper.
        Consts.progressItem = WallpaperData()
        Consts.progressItem!!.type = Consts.VIEW_TYPE_PROGRESS
    }

    fun facebookAdInit() {
        try {
            AudienceNetworkAds.initialize(this)
            AdSettings.addTestDevice("de8eb085-8923-4179-92b0-aab1c6212ea6")
            // The inner try catches failures in ad loading, so a failure there is reported apart
            // from failures in SDK initialization.
            try {
                facebookAdUtilsMain = FacebookAdUtils(this)
                facebookAdUtilsMain!!.initFullAd(getString(R.string.facebook_full_id))
                facebookAdUtilsMain!!.loadFullAd()
                // The no-argument Handler binds to the looper of the calling thread, which is the
                // main thread when this runs from onCreate. The video ad is set up 10000 ms after
                // the full-screen ad.
                val handler = Handler()
                handler.postDelayed({
                    facebookAdUtilsMain!!.initVideoAd()
                    facebookAdUtilsMain!!.loadVideoAd()
                }, 10000)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun admobInit() {
        try {
            // Depends on the companion instance set in init. Like the Audience Network path, it
            // loads the full-screen ad now and the video ad after a 10000 ms delay.
            admobUtils = AdmobUtils(instance!!)
            admobUtils!!.initFullAd(getString(R.string.admob_full_id))
            admobUtils!!.loadFullAd()
            val handler = Handler()
            handler.postDelayed({
                admobUtils!!.initVideoAd()
                admobUtils!!.loadVideoAd()
            }, 10000)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    // check whether the user has purchased premium
    val isPremiumVersion: Boolean
        get() = storeUserData.getBoolean("IS_PREMIUM_PURCHASED")

    inner class SeparatedTask : CoroutineAsyncTask<Void, Void, Void>() {

        override fun onPreExecute() {
            super.onPreExecute()
            // Saves the identifier that sendInstall later reads back with !!. If no identifier is
            // returned, this line throws before Analytics is set up.
            storeUserData.setString("ANDROID_DEVICE_TOKEN", AndroidDeviceIdentifier.getUniqueDeviceIdentifier(instance!!.applicationContext)!!)

            try {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(instance!!.applicationContext)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        override fun doInBackground(vararg params: Void): Void? {
            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            setupOneSignal()
            // The install report is sent 6000 ms after OneSignal setup.
            Handler().postDelayed({ sendInstall() }, 6000)
        }
    }

    /**
     * Reports this install to the server at most once per stored flag. It does nothing when
     * offline or when KEY_IS_INSTALL_SEND is already true.
     */
    fun sendInstall() {
        try {
            if (!Utils.isNetworkAvailable(this)) {
                return
            }
            if (!storeUserData.getBoolean("KEY_IS_INSTALL_SEND")) {
                val retrofitHelper = RetrofitHelper()
                retrofitHelper.callApi(retrofitHelper.api().getData("install", retrofitHelper.fieldMap.apply {
                    put("unique_token", storeUserData.getString("ANDROID_DEVICE_TOKEN")!!)
                    put("version", Utils.getAppVersionName())
                }), object : RetrofitHelper.ConnectionCallBack {
                    override fun onSuccess(body: Response<ResponseBody>) {
                        try {
                            val response = JSONObject(body.body()?.string()!!)
                            if (response.getBoolean("status")) {
                                // The flag is set only on a true status. A false status, a parse
                                // error or onError leaves it unset, so the report is tried again
                                // on a later launch.
                                storeUserData.setBoolean("KEY_IS_INSTALL_SEND", true)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }

                    override fun onError(code: Int, error: String?) {}
                })
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    // fetches the settings document and stores what the screens read from it
    fun fetchSettings() {
        val retrofitHelper = RetrofitHelper()
        retrofitHelper.callApi(retrofitHelper.api().getData("settings", retrofitHelper.fieldMap), object : RetrofitHelper.ConnectionCallBack {
            override fun onSuccess(body: Response<ResponseBody>) {
                try {
                    val response = body.body()!!.string()
                    // A missing data or extras object throws here, before anything is stored, so
                    // the earlier saved settings stay in place.
                    val extras = JSONObject(response).getJSONObject("data").getJSONObject("extras")
                    // A key holding JSON null gives an empty string. A key that is absent makes
                    // getString throw, and the exception is caught below.
                    fun extra(name: String) = if (extras.isNull(name)) "" else extras.getString(name)
                    storeUserData.setString("RESPONSE_EXTRA_CONTENTS", response)
                    // Clears the cached parse so the next getSettingContents call reads the
                    // response saved on the line above.
                    moduleContent = null
                    storeUserData.setString("FEEDBACK_EMAIL", extra("feedback_mail"))
                    storeUserData.setString("PRIVACY_URL", extra("policy_url"))
                    // AD_STATUS is written only when the value parses as an integer. For example,
                    // "1" stores 1, while "" or "on" leaves the old value.
                    extra("ads").toIntOrNull()?.let { storeUserData.setInt("AD_STATUS", it) }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onError(code: Int, error: String?) {}
        })
    }

    fun setupOneSignal() {
        try {
            // Logging set to help debug issues, remove before releasing your app.
            OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE)

            OneSignal.startInit(this)
                    .autoPromptLocation(false)
                    .disableGmsMissingPrompt(true)
                    .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                    .setNotificationOpenedHandler(OneSignalNotificationOpenHandler())
                    .unsubscribeWhenNotificationsAreDisabled(true)
                    .filterOtherGCMReceivers(true)
                    .init()
            // Only logs the OneSignal user id, and the registration id when one has been issued.
            OneSignal.idsAvailable { userId, registrationId ->
                Log.d("debug", "User: $userId")
                if (registrationId != null) {
                    Log.d("debug", "registrationId: + $registrationId")
                }
            }
            OneSignal.enableVibrate(true)
            OneSignal.setSubscription(true)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Gives the server's latest version number, or -1 when there are no settings or no updates
     * section. There is no try here, so a non-numeric app_ver throws NumberFormatException to the
     * caller.
     */
    val appVersion: Int
        get() {
            if (getSettingContents() == null)
                return -1
            if (getSettingContents()!!.data.updates == null)
                return -1
            return Integer.parseInt(getSettingContents()!!.data.updates!!.app_ver!!)
        }

    fun checkLink(): String? {
        try {
            if (getSettingContents() == null)
                return null
            if (getSettingContents()!!.data.updates == null)
                return null
            return getSettingContents()!!.data.updates!!.link

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    // lazily parses the stored extra contents response
    fun getSettingContents(): ModuleContent? {
        if (moduleContent == null) {
            val gson = Utils.getGson()
            val responseExtraContents = storeUserData.getString("RESPONSE_EXTRA_CONTENTS")
            moduleContent = gson.fromJson(responseExtraContents, ModuleContent::class.java)
        }
        return moduleContent
    }

    /**
     * Returns the appshare section of the settings, or null when the settings, their data or that
     * section is missing. Exceptions are caught and also give null.
     */
    val shareRateBanner: ModuleContent.Data.Appshare?
        get() {
            try {
                if (getSettingContents() != null && getSettingContents()!!.data != null)
                    if (getSettingContents()!!.data.appshare != null)
                        return getSettingContents()!!.data.appshare
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return null
        }

    /**
     * Unlike isUpdateAvailable, this passes true, so finding a newer version also resets
     * APP_UPDATE_COUNT to 0.
     */
    fun checkUpdateAvailable(): Boolean {
        try {
            if (getSettingContents() == null)
                return false
            if (getSettingContents()!!.data.updates == null)
                return false
            return compareVersionCode(true)

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Reports an update only when force is 1 and the server version is newer. Any other force
     * value gives false.
     */
    fun checkForForceUpdate(): Boolean {
        try {
            if (getSettingContents() == null)
                return false
            if (getSettingContents()!!.data.updates == null)
                return false
            if (getSettingContents()!!.data.updates!!.force == 1)
                return compareVersionCode(false)

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Mirrors checkForForceUpdate for force equal to 0, so the two never both return true.
     */
    fun checkForNormalUpdate(): Boolean {

        try {
            if (getSettingContents() == null)
                return false
            if (getSettingContents()!!.data.updates == null)
                return false
            if (getSettingContents()!!.data.updates!!.force == 0)
                return compareVersionCode(false)

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    fun isUpdateAvailable(): Boolean {
        try {
            if (getSettingContents() == null)
                return false
            if (getSettingContents()!!.data.updates == null)
                return false
            return compareVersionCode(false)

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }


    /**
     * Requires that settings and their updates section exist; every caller in this class checks
     * this first. For example, installed 12 with app_ver "15" gives true, while 15 against "15"
     * gives false.
     */
    fun compareVersionCode(updatePref: Boolean): Boolean {

        val appVersionCode = Utils.getAppVersionCode()
        val latestVersionCode = Integer.parseInt(getSettingContents()!!.data.updates!!.app_ver!!)

        if (appVersionCode < latestVersionCode) {
            if (updatePref) {
                storeUserData.setInt("APP_UPDATE_COUNT", 0)
            }
            return true
        }

        return false
    }

    companion object {

        /**
         * The getter is synchronized, but the setter is not. The value is assigned once in the
         * constructor.
         */
        var instance: MyApplication? = null
            @Synchronized get
        /**
         * Returns the same object as instance, typed as a Context.
         */
        val context: Context?
            get() = instance

        var shareBitmap: Bitmap? = null

    }
}
