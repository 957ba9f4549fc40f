/*
 * Runs a settings screen whose rows open feedback, rating, sharing, privacy policy and update
 * actions, and whose remove-ads row starts an in-app purchase. onCreate wires the rows, shows or
 * hides the optional ones from values held in StoreUserData, registers a broadcast receiver and
 * starts billing. The stored flag "IS_PREMIUM_PURCHASED" is the shared state: billing
 * initialization and a finished purchase write it, and updateProUI reads it to show or hide the
 * remove-ads row. A finished purchase also broadcasts an intent with that same action name, which
 * this screen's own receiver picks up. storeUserData must be assigned in onCreate before
 * updateProUI or any listener runs.
 */
package com.braderel.activity

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.braderel.R
import com.braderel.base.BaseActivity
import com.braderel.base.MyApplication
import com.braderel.iab.BillingProcessor
import com.braderel.iab.TransactionDetails
import com.braderel.utility.Consts
import com.braderel.utility.StoreUserData
import com.braderel.utility.Utils

/**
 * Implements BillingProcessor.IBillingHandler so that the processor built in initBilling reports
 * back through onBillingInitialized, onProductPurchased and the other handler methods below.
 */
class SettingsActivity : BaseActivity(), BillingProcessor.IBillingHandler {

    /**
     * Opens the system folder picker inside a chooser under request code 9999. That result reaches
     * onActivityResult, which offers it to the billing processor first. A failure to launch is
     * only printed.
     */
    private fun accessFolders(): Unit {
        try {
            val permissionsIntent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                permissionsIntent.addCategory(Intent.CATEGORY_DEFAULT)
                startActivityForResult(Intent.createChooser(permissionsIntent, getString(R.string.settings_choose_dir)),
                    9999
                ) //REQUEST_CODE_STORAGE

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns true at once when write-storage access is already granted. Otherwise it requests
     * that one permission under requestId and returns false, and the answer arrives later in
     * onRequestPermissionsResult.
     */
    private fun checkPermissions(requestId: Int): Boolean {
        val writePermission: Int = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val permissions = java.util.ArrayList<String>()
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (permissions.isEmpty()) {
            return true
        }
        ActivityCompat.requestPermissions(this, permissions.toTypedArray(), requestId)
        return false
    }

    /**
     * Stays null when the billing service is unavailable or construction throws, so every use
     * checks it for null first.
     */
    private var billingProcessor: BillingProcessor? = null


    /**
     * Starts true and takes the result of isIabServiceAvailable in initBilling. While it is false,
     * purchaseItem does not start a purchase.
     */
    private var isAvailable: Boolean = true

    /**
     * Refreshes the remove-ads row whenever the purchase broadcast arrives, including the one this
     * screen sends from onProductPurchased. It is registered in onCreate and unregistered in
     * onDestroy.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && intent.action == "IS_PREMIUM_PURCHASED") {
                updateProUI()
            }
        }
    }

    /**
     In app billing
     */

    private fun initBilling() {
        try {
            // If this check or the construction throws, the exception is printed and
            // billingProcessor stays null, so purchaseItem then does nothing.
            isAvailable = BillingProcessor.isIabServiceAvailable(this)
            if (isAvailable) {
                billingProcessor = BillingProcessor(
                    this,
                    "YOUR_GOOGLE_PLAY_LICENSE_KEY",
                    this
                )
                billingProcessor!!.initialize()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {

    }

    override fun onBillingInitialized() {
        /*
        * Called when  billing is initialized and you can call billing function from here.
        * */

        if (billingProcessor != null) {
            // Loads owned purchases before asking isPurchased, then writes that answer to the
            // stored flag. A stored true can therefore be turned back to false here.
            billingProcessor!!.loadOwnedPurchasesFromGoogle()
            val isPurchased = billingProcessor!!.isPurchased(Consts.IN_APP_LIVE_PURCHASE)
            storeUserData.setBoolean("IS_PREMIUM_PURCHASED", isPurchased)
            updateProUI()
        }
    }

    override fun onPurchaseHistoryRestored() {

    }

    /**
     * Marks premium locally, refreshes the row, then broadcasts the same action name. Because this
     * screen's receiver is registered, updateProUI runs a second time.
     */
    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        try {
            Utils.showSnackBar(findViewById<ConstraintLayout>(R.id.root_setting), getString(R.string.remove_ad_msg))
            storeUserData.setBoolean("IS_PREMIUM_PURCHASED", true)
            updateProUI()

            val pro = Intent()
            pro.action = "IS_PREMIUM_PURCHASED"
            sendBroadcast(pro)

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /*
     *Billing Methods
     */

    fun purchaseItem(SKUId: String) {
        // Does nothing when the processor is missing or the service is unavailable. Results are
        // reported through the handler methods above.
        try {
            if (billingProcessor != null && isAvailable) {
                val devPayload = Bundle()
                billingProcessor!!.purchase(this, SKUId, null, devPayload)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }


    private fun showCustomDialog(message: String, click: DialogInterface.OnClickListener) {
        AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(resources.getString(R.string.label_ok), click)
            .setCancelable(false).create().show()
    }

    /**
     * The billing processor gets the first chance at every result. Only results it does not
     * handle, or every result when it is null, reach super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (this.billingProcessor == null || !billingProcessor!!.handleActivityResult(
                requestCode,
                resultCode,
                data
            )
        ) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }


    /**
     * Register the premium purchase broadcast receiver
     */
    fun registerBroadcast() {
        val filter = IntentFilter()
        filter.addAction("IS_PREMIUM_PURCHASED")
        // Paired with unregisterReceiver in onDestroy.
        this.activity!!.registerReceiver(broadcastReceiver, filter)
    }

    fun updateProUI() {
        // One stored flag drives both views together: true hides the remove-ads row and its
        // divider, and false shows them.
        if (storeUserData.getBoolean("IS_PREMIUM_PURCHASED")) {
            findViewById<ConstraintLayout>(R.id.layoutRemoveAd).visibility = View.GONE
            findViewById<View>(R.id.removeAdDivider).visibility = View.GONE
        } else {
            findViewById<ConstraintLayout>(R.id.layoutRemoveAd).visibility = View.VISIBLE
            findViewById<View>(R.id.removeAdDivider).visibility = View.VISIBLE
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(findViewById(R.id.toolBarSettings))
        supportActionBar!!.title = ""
        supportActionBar!!.subtitle = ""
        findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolBarSettings).setNavigationOnClickListener {
            onBackPressed()
        }
        // Must be assigned before updateProUI below, which reads the premium flag from it.
        storeUserData =
            StoreUserData(this)

        // Runs before billing starts, so the row first reflects the last stored flag.
        // onBillingInitialized refreshes it once billing answers.
        updateProUI()

        registerBroadcast()

        initBilling()


        // The feedback row appears only when a non-empty feedback address is stored. The !! makes
        // a missing value throw here.
        val feedEmail = storeUserData.getString("FEEDBACK_EMAIL")!!
        if (feedEmail.isNotEmpty()) {
            findViewById<ConstraintLayout>(R.id.layoutFeedback).visibility = View.VISIBLE
            findViewById<View>(R.id.feedbackDivider).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.layoutFeedback).setOnClickListener {
                // The screen opens only when checkClickTime returns true, and the other tap
                // handlers use the same check.
                if (Utils.Instance()!!.checkClickTime()) {
                    startActivity(
                        Intent(
                            this@SettingsActivity,
                            FeedbackActivity::class.java
                        )
                    )
                }
            }
        } else {
            findViewById<ConstraintLayout>(R.id.layoutFeedback).visibility = View.GONE
            findViewById<View>(R.id.feedbackDivider).visibility = View.GONE
        }

        findViewById<ConstraintLayout>(R.id.layoutRemoveAd).setOnClickListener {
            if (Utils.Instance()!!.checkClickTime()) {
                // With a network, the purchase is started, but the row is refreshed here only if
                // the flag is already true. After a purchase the refresh comes from
                // onProductPurchased.
                if (Utils.isNetworkAvailable(activity)) {
                    purchaseItem(Consts.IN_APP_LIVE_PURCHASE)
                    if (storeUserData.getBoolean("IS_PREMIUM_PURCHASED")) {
                        updateProUI()
                    }
                } else {
                    Utils.showSnackBar(
                        findViewById<ConstraintLayout>(R.id.root_setting),
                        getString(R.string.no_internet)
                    )
                }
            }
        }

        findViewById<ConstraintLayout>(R.id.layoutRateApp).setOnClickListener {
            if (Utils.Instance()!!.checkClickTime()) {
                Utils.Instance()!!.rateApp(this, "")
            }
        }

        findViewById<ConstraintLayout>(R.id.layoutShareApp).setOnClickListener {
            if (Utils.Instance()!!.checkClickTime()) {
                Utils.shareAppWithContent(
                    this.activity,
                    storeUserData.getString("SHARE_IMAGE")!!,
                    storeUserData
                )
            }
        }

        // Follows the same show-or-hide rule as feedback, keyed on the stored privacy URL. The URL
        // is read again at tap time and passed as "urlPath".
        if (storeUserData.getString("PRIVACY_URL")!!.isNotEmpty()) {
            findViewById<ConstraintLayout>(R.id.layoutPrivacy).visibility = View.VISIBLE
            findViewById<View>(R.id.privacyDivider).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.layoutPrivacy).setOnClickListener {
                this@SettingsActivity.startActivity(
                    Intent(
                        applicationContext,
                        WebViewActivity::class.java
                    )
                        .putExtra(
                            "activityTitle",
                            getString(R.string.privacy_policy)
                        )
                        .putExtra(
                            "urlPath",
                            storeUserData.getString("PRIVACY_URL")!!
                        )
                )
            }
        } else {
            findViewById<ConstraintLayout>(R.id.layoutPrivacy).visibility = View.GONE
            findViewById<View>(R.id.privacyDivider).visibility = View.GONE
        }

        // Opens the same rateApp flow as the rate row, without the click-time check.
        findViewById<ConstraintLayout>(R.id.layoutCheckUpdate).setOnClickListener {
            Utils.Instance()!!.rateApp(this, "")
        }
        findViewById<AppCompatTextView>(R.id.textViewVersionName).text = "v1.2.0"
        // Whether the update row shows depends only on MyApplication's checkUpdateAvailable, read
        // once at creation.
        if (MyApplication.instance!!.checkUpdateAvailable()) {
            findViewById<ConstraintLayout>(R.id.layoutCheckUpdate).visibility = View.VISIBLE
            findViewById<View>(R.id.updateDivider).visibility = View.VISIBLE
        } else {
            findViewById<ConstraintLayout>(R.id.layoutCheckUpdate).visibility = View.GONE
            findViewById<View>(R.id.updateDivider).visibility = View.GONE
        }

    }

    override fun onBackPressed() {
        // Only the presence of "isRefresh" matters, not its value. RESULT_OK
        // tells the caller to refresh.
        if ((intent.extras != null) && intent.extras!!.containsKey("isRefresh")) {
            this@SettingsActivity.setResult(RESULT_OK)
            this@SettingsActivity.finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        var somePermissionDenied = false
        // Only an explicit PERMISSION_DENIED sets the flag. For example, results [0] lead to
        // accessFolders, results [-1] show the dialog, and an empty array also goes straight to
        // accessFolders.
        for (i in permissions.indices) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) { // user selected deny
                    somePermissionDenied = true
                }
            }
        }

        if (somePermissionDenied) {
            // Ask the user to grant the permission from the app's system settings.
            showCustomDialog(
                resources.getString(R.string.allow_permission),
                DialogInterface.OnClickListener { dialog, which ->
                    val settingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))

                    // Starts the app-details settings screen as a new task.
                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(settingsIntent)
                })
        } else {
            accessFolders()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the registration made by registerBroadcast in onCreate.
        unregisterReceiver(broadcastReceiver)
    }

}
