/*
 * Shared helpers. A lazily created singleton from Instance carries state between screens, such as
 * the create screen's gradient or colour and a bitmap, and throttles clicks. Companion functions
 * cover network checks, version info, sharing, email, store links and a fade-in. Several helpers
 * dereference MyApplication.instance with !!, so they throw if it is not set.
 */
package com.braderel.utility

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.pm.PackageInfoCompat
import com.braderel.R
import com.braderel.base.MyApplication
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import java.io.File

class Utils {
    /**
     * Click type codes. They are instance fields, so they are read through Instance().
     */
    val TYPE_SAVE_CLICK = 1
    val TYPE_SETWALLPAPER_CLICK = 2
    val TYPE_SHARE_CLICK = 3

    // the gradient made on the create screen, for the preview screen
    var setGradient: GradientDrawable? = null
    /**
     * The colour a one-colour creation hands over, used while setGradient is null. It is 0 until
     * set.
     */
    var singleGradientColor: Int = 0
    var setBitmapImage: Bitmap? = null

    /**
     * Null until the first accepted click.
     */
    private var lastClickTime: Long? = null

    // false when called again within a second of the last accepted click
    fun checkClickTime(): Boolean {
        val now = SystemClock.elapsedRealtime()
        // If the last accepted click was at 5000 ms, a call at 5600 is 600 ms later and returns
        // false without moving the time, while a call at 6000 is 1000 ms later and passes. A
        // negative gap also passes.
        if (lastClickTime != null && (now - lastClickTime!!) in 0L until 1000L) return false
        lastClickTime = now
        return true
    }

    fun showLog(message: String) {
        Log.d("Utils", message)
    }

    // asks to update from the link in the settings; a forced dialog cannot be dismissed
    fun showForceUpdateDialog(activity: Activity, cancelable: Boolean) {
        // The settings or their updates may be absent. The message is then empty and the button
        // label falls back to label_ok.
        val updates = MyApplication.instance!!.getSettingContents()?.data?.updates
        val builder = AlertDialog.Builder(activity)
            .setTitle(R.string.app_name)
            .setMessage(updates?.notice_message?.toString() ?: "")
            .setCancelable(cancelable)
            .setPositiveButton(updates?.link_text?.toString() ?: activity.getString(R.string.label_ok), null)
        if (cancelable) builder.setNegativeButton(R.string.label_cancel, null)
        val dialog = builder.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val link = MyApplication.instance!!.checkLink()
            // With no link, a press only closes a cancelable dialog.
            if (!link.isNullOrEmpty()) {
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
            }
            if (cancelable) dialog.dismiss()
        }
    }

    // opens the store page of packageName (this app when empty)
    fun rateApp(activity: Activity, packageName: String) {
        val id = if (packageName.isEmpty()) activity.packageName else packageName
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id")))
        } catch (e: ActivityNotFoundException) {
            // The web fallback is not guarded, so a device with no browser throws here.
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$id"))
            )
        }
    }

    companion object {
        @Volatile
        private var _instance: Utils? = null

        /**
         * Double-checked locking on the volatile field, so concurrent first callers all get one
         * object.
         */
        fun Instance(): Utils? {
            if (_instance == null) {
                synchronized(Utils::class.java) {
                    if (_instance == null) _instance = Utils()
                }
            }
            return _instance
        }

        val subject: String
            get() = MyApplication.instance!!.getString(R.string.app_name)

        /**
         * The full store URL built from the package name.
         */
        val BITLY_LINK: String
            get() = "https://play.google.com/store/apps/details?id=" + MyApplication.instance!!.packageName

        fun showSnackBar(view: View, message: String) {
            Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show()
        }

        fun isAppInstalled(context: Context, packageName: String): Boolean {
            return try {
                context.packageManager.getPackageInfo(packageName, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }

        fun isNetworkAvailable(context: Context): Boolean {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // No active network gives null and so false.
            return manager.activeNetworkInfo?.isConnected == true
        }

        fun getGson(): Gson = Gson()

        fun getAppVersionName(): String {
            val app = MyApplication.instance!!
            // A null versionName becomes an empty string.
            return app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
        }

        fun getAppVersionCode(): Int {
            val app = MyApplication.instance!!
            // The long version code is narrowed to Int.
            return PackageInfoCompat.getLongVersionCode(app.packageManager.getPackageInfo(app.packageName, 0)).toInt()
        }

        // shares the app: the share image when it was downloaded, with the share text and link
        fun shareAppWithContent(activity: Activity, imagePath: String, storeUserData: StoreUserData) {
            val appshare = MyApplication.instance!!.shareRateBanner
            // With share settings, their text and link are used; otherwise share_message and the
            // store URL.
            val text = if (appshare != null) appshare.text + "\n\n" + appshare.link
            else activity.getString(R.string.share_message) + " \n\n" + BITLY_LINK
            val intent = Intent(Intent.ACTION_SEND)
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
            intent.putExtra(Intent.EXTRA_TEXT, text)
            val image = File(imagePath)
            // The image is attached only when a path is given and the file exists.
            if (imagePath.isNotEmpty() && image.exists()) {
                intent.type = "image/*"
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image))
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } else {
                // the stored image is gone: fetch it again next time
                storeUserData.setString("SHARE_SERVER_IMAGE", "")
                intent.type = "text/plain"
            }
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_title)))
        }

        // opens an email chooser addressed to email, with the attachments
        fun openEmailWithUri(activity: Activity, email: String, subject: String, body: String, attachments: ArrayList<Uri>) {
            val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
            intent.type = "message/rfc822"
            // One recipient; the extras are ignored by apps that do not read them.
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
            intent.putExtra(Intent.EXTRA_TEXT, body)
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(Intent.createChooser(intent, subject))
        }

        fun fadeInAndShowView(view: View, duration: Long) {
            // Alpha is set to 0 before the view is shown, so it starts the fade fully transparent.
            view.alpha = 0f
            view.visibility = View.VISIBLE
            view.animate().alpha(1f).setDuration(duration).start()
        }
    }
}
