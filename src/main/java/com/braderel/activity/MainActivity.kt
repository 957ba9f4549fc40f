/*
 * Runs the app's main screen: a bottom navigation that swaps a collection or saved list into one
 * container, a banner ad hidden for premium users, billing, in-app updates and a no-internet
 * snackbar. Premium state moves one way: billing callbacks store IS_PREMIUM_PURCHASED in
 * storeUserData and send a broadcast of that action, which the receiver registered in onCreate
 * turns into updateProUI. Update handling starts in getUpdates, which reads server settings from
 * MyApplication and either shows a dialog or falls back to the Play in-app update flow. The
 * manager it creates reports back through onStateUpdate and onActivityResult, and onResume asks it
 * again so a pending flow is resumed. onDestroy unregisters the receiver and the update listener
 * and releases billing.
 */
package com.braderel.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.util.canClick

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.braderel.R
import com.braderel.api.RetrofitHelper
import com.braderel.base.BaseActivity
import com.braderel.base.CoroutineAsyncTask
import com.braderel.base.MyApplication
import com.braderel.checkinternet.DroidListener
import com.braderel.fragment.CollectionFragment
import com.braderel.fragment.SavedFragment
import com.braderel.iab.BillingProcessor
import com.braderel.iab.TransactionDetails
import com.braderel.utility.Consts
import com.braderel.utility.FileUtils
import com.braderel.utility.ServiceHelper
import com.braderel.utility.UrlUtils
import com.braderel.utility.Utils

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * The one instance is handed to the connectivity checker, the Play update manager and the billing
 * processor, so callbacks from all three arrive here and share the fields below.
 */
class MainActivity : BaseActivity(), DroidListener,
    InstallStateUpdatedListener, BillingProcessor.IBillingHandler {

    /**
     * Stays null until initBilling finds the billing service available, which is why each use is
     * null-checked.
     */
    var billingProcessor: BillingProcessor? = null
    /**
     * True only in the 2000 ms after a first back press; a second press inside that window exits.
     */
    internal var doubleBackToExitPressedOnce: Boolean = false
    /**
     * Null until checkInAppUpdate runs; onResume treats a non-null manager as a sign that an
     * update check was made here.
     */
    private var appUpdateManager: AppUpdateManager? = null
    /**
     * Result of isIabServiceAvailable; purchaseItem does nothing while it is false.
     */
    private var isAvailable = true
    /**
     * Index into the bottom menu items, set to 0 or 2 only, since index 1 opens another activity
     * instead of a tab; onResume re-checks this item.
     */
    var selectedTab = 0
    /**
     * Set when launched with the from_saved extra and cleared in onPause, so only the first
     * onResume after such a launch skips restoring the tab.
     */
    var fromSaved = false
    /**
     * Created once by showNetworkSnackBar and reused; onInternetConnectivityChanged dismisses it
     * when the network returns.
     */
    var snackBar: Snackbar? = null

    /**
     * Null until onCreateOptionsMenu runs, so updateProUI skips the menu part before then.
     */
    var menu: Menu? = null
    private lateinit var serviceHelper: ServiceHelper

    /**
     * Any broadcast with this action refreshes the banner and menu, whether sent by the billing
     * callbacks here or by another sender.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && intent.action == "IS_PREMIUM_PURCHASED") {
                updateProUI()
            }
        }
    }

    /**
     * A finished download asks the user to restart; a failed or cancelled install goes back into
     * getUpdates only when the settings force an update, so a forced update keeps being offered.
     */
    override fun onStateUpdate(installState: InstallState) {
        if (installState.installStatus() == InstallStatus.DOWNLOADED) {
            notifyUser()
        } else if (installState.installStatus() == InstallStatus.FAILED || installState.installStatus() == InstallStatus.CANCELED) {
            if (MyApplication.instance!!.checkForForceUpdate()) {
                getUpdates()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Re-queries the manager so a flow left running while the activity was away is resumed, or
        // a finished download is offered for restart.
        if (appUpdateManager != null) {
            immediateUpdate()
        }
        updateProUI()

        // After a from_saved launch the Saved item was already checked in onCreate, so restoring
        // selectedTab is skipped once.
        if (!fromSaved) {
            bottom_navigation.menu.getItem(selectedTab).isChecked = true
        }
    }

    override fun onPause() {
        super.onPause()
        // Clearing here makes every later onResume restore the checked item from selectedTab.
        fromSaved = false
    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {}

    /**
     * Marks premium whatever productId was bought, then broadcasts so the receiver refreshes the
     * UI.
     */
    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        try {
            storeUserData.setBoolean("IS_PREMIUM_PURCHASED", true)
            val broadCastIntent = Intent()
            broadCastIntent.action = "IS_PREMIUM_PURCHASED"
            sendBroadcast(broadCastIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPurchaseHistoryRestored() {}

    /**
     * Reloads owned purchases and stores whether the live purchase is owned, writing false when it
     * is not, so the stored flag follows what billing reports at each start.
     */
    override fun onBillingInitialized() {
        if (billingProcessor != null) {
            this.billingProcessor!!.loadOwnedPurchasesFromGoogle()

            val isPurchased =
                this.billingProcessor!!.isPurchased(Consts.IN_APP_LIVE_PURCHASE)
            storeUserData.setBoolean("IS_PREMIUM_PURCHASED", isPurchased)

            val broadCastIntent = Intent()
            broadCastIntent.action = "IS_PREMIUM_PURCHASED"
            sendBroadcast(broadCastIntent)
        }
    }

    /**
     * replace leaves one fragment in the container and nothing is put on the back stack, so back
     * never returns to an earlier tab.
     */
    private fun pushFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragment_container, fragment)
        transaction.commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setSupportActionBar(toolbarMain)
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        // Created before the steps below; nothing else here reads it.
        serviceHelper = ServiceHelper()
        // Runs before the menu exists, so only the banner visibility is set here.
        updateProUI()
        initViews()
        // The receiver is registered before billing starts, so broadcasts sent by
        // onBillingInitialized or onProductPurchased are not missed.
        registerBroadcast()
        initBilling()

        MyApplication.instance!!.facebookAdUtilsMain!!
            .loadBannerAd(banner_container!!, getString(R.string.facebook_banner_id))

        // A null tint list makes the navigation show each icon in its own colors.
        bottom_navigation.itemIconTintList = null

        bottom_navigation.setOnNavigationItemSelectedListener(object :
            BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                // Ends any selection mode SavedFragment left open and clears the shared reference,
                // so a later tab switch does not find a stale one.
                if (SavedFragment.actionMode != null) {
                    SavedFragment.actionMode?.finish()
                    SavedFragment.actionMode = null
                }
                when (item.itemId) {
                    R.id.action_collection -> {

                        // Each branch acts only when Utils.canClick() returns true; the listener
                        // still returns true when it does not.
                        if (Utils.canClick()) {
                            item.isChecked = true
                            pushFragment(CollectionFragment())
                            selectedTab = 0
                        }
                    }
                    // Opens the editor instead of a tab: selectedTab is left alone and
                    // SHARE_ON_CLICK_TAP grows by one per accepted tap, for example 4 becomes 5.
                    R.id.action_create -> {

                        if (Utils.canClick()) {
                            checkAdCount()
                            val intent = Intent(this@MainActivity, CreateWallpaperActivity::class.java)
                            startActivity(intent)
                            storeUserData.setInt(
                                Consts.SHARE_ON_CLICK_TAP,
                                storeUserData.getInt(Consts.SHARE_ON_CLICK_TAP) + 1
                            )
                        }

                    }
                    R.id.action_saved -> {

                        if (Utils.canClick()) {
                            item.isChecked = true
                            pushFragment(SavedFragment())
                            selectedTab = 2
                        }
                    }
                }

                // Returning true marks the tapped item as selected, including the create item,
                // which is why onResume re-checks selectedTab when the user comes back.
                return true
            }
        })

        // The from_saved extra opens straight on Saved; menu index 2 matches selectedTab 2.
        if (intent.hasExtra("from_saved")) {
            fromSaved = true
            bottom_navigation.menu.getItem(2).isChecked = true
            pushFragment(SavedFragment())
            selectedTab = 2
        } else {
            fromSaved = false
            pushFragment(CollectionFragment())
        }
    }

    fun initViews() {
        try {
            // Runs InitViewsTask on the main dispatcher and waits for its result inside the
            // coroutine.
            launch(Dispatchers.Main) {
                this@MainActivity.initViewsTask(this@MainActivity).await()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Wraps InitViewsTask(activity) as the block of an async call on this activity, giving the
     * Deferred that initViews awaits.
     */
    fun initViewsTask(activity: MainActivity) = async(block = InitViewsTask(activity))

    /**
     * Keeps the menu for later updateProUI calls, shows the update variant of the settings icon
     * when MyApplication reports an update, and hides Remove Ads for premium users.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_main, menu)
        this.menu = menu

        if (this.menu != null) {
            val settingsItem = this.menu!!.findItem(R.id.action_settings)

            settingsItem.setIcon(if (MyApplication.instance!!.isUpdateAvailable())
                R.drawable.ic_settings_update
            else
                R.drawable.ic_settings)

            if (MyApplication.instance!!.isPremiumVersion) {
                this.menu!!.findItem(R.id.action_removeAd).isVisible = false
            } else {

                this.menu!!.findItem(R.id.action_removeAd).isVisible = true
            }
        }
        return true
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both update types use this request code; a cancel or failure reopens getUpdates only for
        // a forced update, and any other request code goes to the billing processor.
        if (requestCode == REQUEST_CODE_FLEXIBLE_UPDATE) {
            when (resultCode) {
                RESULT_CANCELED -> if (MyApplication.instance!!.checkForForceUpdate()) {
                    getUpdates()
                }
                ActivityResult.RESULT_IN_APP_UPDATE_FAILED -> if (MyApplication.instance!!.checkForForceUpdate()) {
                    getUpdates()
                }
            }
        } else {
            if (this.billingProcessor != null) {
                this.billingProcessor!!.handleActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_removeAd -> {

                if (Utils.canClick()) {
                    // A purchase is started only with a network; otherwise a snackbar on
                    // layoutMain reports no internet.
                    if (Utils.isNetworkAvailable(activity!!)) {

                        purchaseItem(Consts.IN_APP_LIVE_PURCHASE)
                        // Refreshes at once when the flag is already stored; a purchase finished
                        // later reaches the UI through onProductPurchased and the receiver.
                        if (storeUserData.getBoolean("IS_PREMIUM_PURCHASED")) {
                            updateProUI()
                        }
                    } else {
                        Utils.showSnackBar(layoutMain, getString(R.string.no_internet))
                    }
                }
            }

            R.id.action_settings -> {

                if (Utils.canClick()) {
                    startActivity(Intent(this, SettingsActivity::class.java))
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Does nothing unless settings and their updates block exist with status 1. A forced update
     * shows the dialog with false; a normal update with a link shows it with true; a normal update
     * without a link, or neither kind, falls to checkInAppUpdate. Any exception is only printed.
     */
    internal fun getUpdates() {
        try {
            if (MyApplication.instance!!.getSettingContents() == null) return

            if (MyApplication.instance!!.getSettingContents()!!.data.updates == null) return

            if (MyApplication.instance!!.getSettingContents()!!.data.updates!!.status == 1) {
                val downloadUrl: String? = MyApplication.instance!!.checkLink()
                if (MyApplication.instance!!.checkForForceUpdate()) {
                    Utils.Instance()!!.showForceUpdateDialog(activity, false)
                } else if (MyApplication.instance!!.checkForNormalUpdate()) {
                    if (downloadUrl != null && downloadUrl.isNotEmpty()) {
                        // The counter is shared with checkInAppUpdate and stops at values above 3,
                        // so counts 0 through 3 pass: at most four prompts in total across both
                        // paths.
                        if (storeUserData.getInt("APP_UPDATE_COUNT") > 3) return
                        storeUserData.setInt("APP_UPDATE_COUNT", storeUserData.getInt("APP_UPDATE_COUNT") + 1)
                        if (MyApplication.instance!!.checkForNormalUpdate()) Utils.Instance()!!.showForceUpdateDialog(activity, true)
                    } else {
                        checkInAppUpdate()
                    }
                } else {
                    checkInAppUpdate()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Counts toward the same APP_UPDATE_COUNT limit as getUpdates, registers this activity for
     * install progress, then asks Play for update info.
     */
    private fun checkInAppUpdate() {
        try {
            if (storeUserData.getInt("APP_UPDATE_COUNT") > 3) return
            storeUserData.setInt("APP_UPDATE_COUNT", storeUserData.getInt("APP_UPDATE_COUNT") + 1)
            // Creates instance of the manager; the one of an earlier check lets go of this activity.
            appUpdateManager?.unregisterListener(this)
            appUpdateManager = AppUpdateManagerFactory.create(activity!!)

            appUpdateManager!!.registerListener(this)
            val appUpdateInfoTask = appUpdateManager!!.appUpdateInfo

            // Checks that the platform will allow the specified type of update.
            appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(updateType())) {
                    requestUpdate(appUpdateInfo)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Paired with unregisterReceiver in onDestroy.
     */
    fun registerBroadcast() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("IS_PREMIUM_PURCHASED")
        activity!!.registerReceiver(broadcastReceiver, intentFilter)
    }

    /**
     * The snackbar stays until acted on; restart completes the installed update, then stops
     * listening so no further state updates arrive here.
     */
    private fun notifyUser() {
        val layoutMain = findViewById<ConstraintLayout>(R.id.layoutMain)
        val snackBar = Snackbar.make(layoutMain, R.string.restart_to_update, Snackbar.LENGTH_INDEFINITE)
        snackBar.setActionTextColor(ContextCompat.getColor(activity!!, R.color.special_yellow))
        snackBar.setAction(R.string.label_restart) {
            if (appUpdateManager != null) {
                appUpdateManager!!.completeUpdate()
                appUpdateManager!!.unregisterListener(this@MainActivity)
            }
        }
        snackBar.show()
    }

    /**
     * Example: presses at 0 ms and 1500 ms exit; presses at 0 ms and 2500 ms each show the toast
     * again, because the flag was reset at 2000 ms.
     */
    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            return
        }

        this.doubleBackToExitPressedOnce = true
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show()

        Handler().postDelayed(object : Runnable {
            override fun run() {
                doubleBackToExitPressedOnce = false
            }
        }, 2000)
    }

    // Flexible when the settings ask for a normal update, else immediate; checked, started and
    // resumed alike.
    private fun updateType() =
        if (MyApplication.instance!!.checkForNormalUpdate()) AppUpdateType.FLEXIBLE else AppUpdateType.IMMEDIATE

    /**
     * A null info is ignored; the result comes back to onActivityResult under
     * REQUEST_CODE_FLEXIBLE_UPDATE.
     */
    private fun requestUpdate(appUpdateInfo: AppUpdateInfo?) {
        appUpdateInfo?.let {
            appUpdateManager!!.startUpdateFlowForResult(
                it,
                updateType(),
                activity!!, REQUEST_CODE_FLEXIBLE_UPDATE)
        }
    }

    /**
     * On success, a flow still in progress is resumed, a finished download asks for a restart, and
     * a failed or cancelled one re-enters getUpdates only for a forced update.
     */
    private fun immediateUpdate() {
        try {
            if (appUpdateManager != null) {
                appUpdateManager!!.appUpdateInfo.addOnCompleteListener { }

                appUpdateManager!!.appUpdateInfo
                    .addOnFailureListener { }

                appUpdateManager!!.appUpdateInfo
                    .addOnSuccessListener { appUpdateInfo ->
                        if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                            // If an in-app update is already running, resume the update
                            appUpdateManager!!.startUpdateFlowForResult(
                                appUpdateInfo,
                                updateType(),
                                activity!!, REQUEST_CODE_FLEXIBLE_UPDATE)
                        } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                            notifyUser()
                        } else if (appUpdateInfo.installStatus() == InstallStatus.FAILED || appUpdateInfo.installStatus() == InstallStatus.CANCELED) {
                            if (MyApplication.instance!!.checkForForceUpdate()) {
                                getUpdates()
                            }
                        }
                    }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A processor is created only when the billing service is available; initialize() later leads
     * to onBillingInitialized.
     */
    fun initBilling() {
        try {
            if (activity != null) {
                isAvailable = BillingProcessor.isIabServiceAvailable(activity!!)
                if (isAvailable) {

                    billingProcessor = BillingProcessor(activity, "YOUR_GOOGLE_PLAY_LICENSE_KEY", this)
                    if (this.billingProcessor != null) {
                        this.billingProcessor!!.initialize()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Silently does nothing without a processor or service; the outcome arrives through
     * onActivityResult and onProductPurchased.
     */
    fun purchaseItem(SKUId: String) {
        try {
            if (billingProcessor != null && isAvailable)
                this.billingProcessor!!.purchase(activity, SKUId, null, Bundle())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Banner and Remove Ads item both follow isPremiumVersion; the inner try keeps the banner
     * change in place even if the menu lookup throws.
     */
    private fun updateProUI() {
        try {
            if (MyApplication.instance!!.isPremiumVersion) {
                banner_container.visibility = View.GONE
            } else {
                banner_container.visibility = View.VISIBLE
                MyApplication.instance!!.facebookAdUtilsMain!!.loadBannerAd(banner_container!!, getString(R.string.facebook_banner_id))
            }
            try {
                if (menu != null) {
                    if (MyApplication.instance!!.isPremiumVersion)
                        menu!!.findItem(R.id.action_removeAd).isVisible = false
                    else
                        menu!!.findItem(R.id.action_removeAd).isVisible = true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Undoes registerBroadcast, checkInAppUpdate's listener and initBilling, in that order.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(broadcastReceiver)
        appUpdateManager?.unregisterListener(this)
        if (this.billingProcessor != null) {
            this.billingProcessor!!.release()
        }
    }

    /**
     * Copies the share banner image into internal media storage and remembers its server link and
     * local path in storeUserData.
     */
    inner class SaveShareDataTask : CoroutineAsyncTask<Void, Void, String>() {

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: Void): String? {
            try {
                val shareRateData = MyApplication.instance!!.shareRateBanner
                if (shareRateData != null) {
                    val oldServerLink = storeUserData.getString("SHARE_SERVER_IMAGE")!!
                    val serverLink = UrlUtils.getShareImage(shareRateData)

                    // Equal links mean the stored image is current, so no download is made.
                    if (oldServerLink == serverLink) {
                        return ""
                    }

                    // execute() blocks the calling thread, which is why this runs in
                    // doInBackground.
                    val responseBody = RetrofitHelper().api()
                        .downloadFileByUrl(serverLink).execute().body()
                    responseBody!!.contentLength()

                    val inputStream = BufferedInputStream(
                        responseBody.byteStream(),
                        1024 * 8
                    )
                    val shareImageFile = File(FileUtils.getInternalMediaDir(activity), Consts.SHARE_IMAGE_NAME)

                    // A previous copy is removed so the new download replaces it rather than
                    // mixing with it.
                    if (shareImageFile.exists()) shareImageFile.delete()
                    val outputStream = FileOutputStream(shareImageFile)

                    var count = 0
                    val data = ByteArray(1024 * 8)
                    // use closes both streams (and with them the body) also when the copy throws.
                    inputStream.use { outputStream.use {
                        // Reads up to 8192 bytes per pass and writes only the count read; a
                        // 20,000-byte image goes as 8192, 8192 and 3616 bytes, then read returns
                        // -1.
                        while (inputStream.read(data).also { count = it } != -1) {
                            outputStream.write(data, 0, count)
                        }

                        outputStream.flush()
                    } }

                    // The link is kept only once its image is stored, so a failed download is tried again.
                    storeUserData.setString("SHARE_SERVER_IMAGE", serverLink)
                    storeUserData.setString("SHARE_IMAGE", shareImageFile.absolutePath)
                    return ""
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The result is always an empty string and onPostExecute does nothing with it.
            return ""
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
        }
    }

    /**
     * Waits 1000 ms, then posts to layoutMain so the snackbar is built once the layout exists; it
     * is created only once and shown only when not already visible.
     */
    fun showNetworkSnackBar() {
        try {
            android.os.Handler().postDelayed(object : Runnable {
                override fun run() {
                    findViewById<ConstraintLayout>(R.id.layoutMain).post(object : Runnable {
                        override fun run() {
                            if (snackBar == null) {
                                snackBar = Snackbar.make(
                                    findViewById<ConstraintLayout>(R.id.layoutMain),
                                    getString(R.string.no_internet),
                                    Snackbar.LENGTH_INDEFINITE
                                )
                                snackBar!!.setActionTextColor(Color.YELLOW)
                                // Setting an action makes the retry button appear; its real click
                                // handler is attached in onShown below.
                                snackBar!!.setAction(getString(R.string.label_retry)) { }
                                snackBar!!.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                                    override fun onShown(transientBottomBar: Snackbar?) {
                                        super.onShown(transientBottomBar)
                                        // Retry dismisses the bar, disables the button and
                                        // broadcasts ACTION_CHECK_INTERNET, so repeated taps
                                        // cannot send several checks at once.
                                        transientBottomBar!!.view.findViewById<View>(R.id.snackbar_action).setOnClickListener(object : View.OnClickListener {
                                            override fun onClick(view: View) {
                                                snackBar!!.dismiss()
                                                view.isEnabled = false
                                                val broadCastIntent = Intent()
                                                broadCastIntent.action = Consts.ACTION_CHECK_INTERNET
                                                sendBroadcast(broadCastIntent)
                                                // Re-enable the retry action after a short delay
                                                Handler().postDelayed({ view.isEnabled = true }, 2000)
                                            }
                                        })
                                    }
                                })

                                // Pins the bar to the bottom of its parent.
                                val params = snackBar!!.view.layoutParams
                                (params as FrameLayout.LayoutParams).gravity = Gravity.BOTTOM
                                snackBar!!.view.layoutParams = params
                            }

                            if (!snackBar!!.isShown) {
                                snackBar!!.show()
                            }
                        }
                    })
                }
            }, 1000)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onInternetConnectivityChanged(isConnected: Boolean) {
        // Acts only when the state differs from isNetworkAvailable, so repeated reports of the
        // same state are ignored.
        if (isNetworkAvailable != isConnected) {
            isNetworkAvailable = isConnected

            if (isConnected) {
                if (snackBar != null)
                    if (snackBar!!.isShown)
                        snackBar!!.dismiss()
            } else {
                // The snackbar is shown only if the network is still down after 2000 ms; with the
                // 1000 ms in showNetworkSnackBar it appears about three seconds after the loss,
                // and drops shorter than two seconds show nothing.
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        if (!isNetworkAvailable) {
                            showNetworkSnackBar()
                        }
                    }
                }, 2000)
            }

            // Every real change is rebroadcast so other listeners can re-check connectivity.
            val broadCastIntent = Intent()
            broadCastIntent.action = Consts.ACTION_CHECK_INTERNET
            sendBroadcast(broadCastIntent)
        }
    }

    companion object {
        /**
         * Shared by flexible and immediate update flows; onActivityResult uses it to tell update
         * results from billing results.
         */
        private val REQUEST_CODE_FLEXIBLE_UPDATE = 17362
    }
}
