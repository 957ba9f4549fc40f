/*
 * Shows a full-screen preview of a gradient or single color chosen elsewhere, captures it as a
 * bitmap into the shared Utils holder, and lets the user save it as a JPEG, hand it to a wallpaper
 * chooser, or share it. Save and Apply both pass a permission check and then checkDownloadImage,
 * which either reports an existing file or writes it through downloadFile and runs the matching
 * action in a DownloadDelegate callback. The file name is fixed once per screen in onCreate, and
 * getCurrentImageFile must run before downloadFile because it assigns saveFolder. A receiver for a
 * premium-purchase broadcast updates the banner between onCreate and onDestroy.
 */
package com.braderel.activity

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import com.google.android.material.snackbar.Snackbar
import com.braderel.R
import com.braderel.base.BaseActivity
import com.braderel.base.MyApplication
import com.braderel.utility.Consts
import com.braderel.utility.Utils
import com.evlalor.addSticker.screenshot.ScreenshotUtils
import java.io.File

class PreviewWallpaperActivity : BaseActivity() {

    /**
     * Assigned by each getCurrentImageFile call and read by downloadFile, so it is initialised
     * only once that method has run.
     */
    lateinit var saveFolder: File
    /**
     * Set once in onCreate, so every save, apply and share on this screen targets the same file.
     */
    lateinit var imageFileName: String
    /**
     * Decides whether the home button leaves at once or first shows the unsaved-wallpaper dialog;
     * set after a fresh save or a save click that finds the file already present.
     */
    var isImageSaved: Boolean = false

    /**
     * Calls updateProUI on the premium broadcast so the banner can hide without reopening the
     * screen; registered in registerBroadcast and removed in onDestroy.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                if (intent.action.equals("IS_PREMIUM_PURCHASED")) {
                    updateProUI()
                }
            }
        }
    }

    // Makes sure the save folder exists and returns the file for the current image
    private fun getCurrentImageFile(): File {
        // The path is the public Pictures directory plus Consts.APP_DIR_NAME; reassigning it on
        // each call keeps saveFolder ready for downloadFile.
        saveFolder = File(
            Environment.getExternalStorageDirectory(),
            Environment.DIRECTORY_PICTURES + "/" + Consts.APP_DIR_NAME
        )

        if (!saveFolder.exists()) {
            saveFolder.mkdirs()
        }

        // Built from the same folder path plus imageFileName, so it points at the file this screen
        // writes.
        return File(
            Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + '/' +
                    Consts.APP_DIR_NAME + '/' + imageFileName
        )
    }

    /**
     * Offers the saved JPEG through a chooser to apps that accept ACTION_ATTACH_DATA, such as
     * wallpaper pickers.
     */
    private fun setWallpaper() {

        val filePath = getCurrentImageFile()

        val intent = Intent(Intent.ACTION_ATTACH_DATA)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        // The receiving app can read the FileProvider URI only because of this grant; the
        // authority on the next line must match a provider declared as the package name plus
        // ".provider".
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(FileProvider.getUriForFile(this, "$packageName.provider", filePath), "image/jpeg")
        intent.putExtra("mimeType", "image/jpeg")
        // Request code 123 comes back only to onActivityResult, which just logs it.
        startActivityForResult(Intent.createChooser(intent, "Set as:"), 123)
    }

    /**
     * Within this class it is reached only from the delegate in checkDownloadImage, for click
     * types other than save and set-wallpaper.
     */
    private fun shareImage() {
        val filePath = getCurrentImageFile()
        val intent = Intent(Intent.ACTION_SEND)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "$packageName.provider", filePath))
        intent.type = "image/*"

        intent.putExtra(
            Intent.EXTRA_TEXT,
            "Create awesome Gradient wallpapers.\n" + Uri.parse("\nhttp://app-link.example/share")
        )
        startActivity(Intent.createChooser(intent, "send"))
    }

    /**
     * Shown after a fresh save; its action clears the task and opens MainActivity with from_saved
     * set to "1". Any exception while building it is printed and no snackbar appears.
     */
    private fun showSnackBar() {
        try {
            val snackBar = Snackbar.make(
                findViewById<ConstraintLayout>(R.id.layoutMain), getString(R.string.wallpaper_saved),
                Snackbar.LENGTH_LONG
            )
            snackBar.setActionTextColor(Color.WHITE)
            snackBar.setAction(getString(R.string.lab_check), object : View.OnClickListener {
                override fun onClick(v: View?) {
                    snackBar.dismiss()

                    val intent = Intent(this@PreviewWallpaperActivity, MainActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    intent.putExtra("from_saved", "1")
                    startActivity(intent)
                }
            })
            snackBar.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The positive slot holds the stay-here choice and only dismisses, while the negative slot
     * runs checkAdCount and opens MainActivity in a cleared task.
     */
    private fun unsavedWallerpaperDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.unsaved_wallpaper))
        builder.setMessage(getString(R.string.unsaved_wallpaper_desc))

        builder.setPositiveButton(getString(R.string.no)) { dialog, which ->
            dialog.dismiss()
        }

        builder.setNegativeButton(getString(R.string.exit)) { dialog, which ->
            dialog.dismiss()
            checkAdCount()
            val intent = Intent(this, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }
        val dialog: AlertDialog = builder.create()
        dialog.show()
        // Colors are set after show() because the dialog's buttons are only available once it has
        // been shown.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(resources.getColor(R.color.dialog_cancel))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(resources.getColor(R.color.black))
    }

    /**
     * Hides the banner container for premium users, otherwise shows it and requests a banner with
     * the configured id; exceptions, including from the !! calls, are only printed.
     */
    private fun updateProUI() {
        try {
            if (MyApplication.instance!!.isPremiumVersion) {
                findViewById<ConstraintLayout>(R.id.preview_banner_container).visibility = View.GONE
            } else {
                findViewById<ConstraintLayout>(R.id.preview_banner_container).visibility = View.VISIBLE
                MyApplication.instance!!.facebookAdUtilsMain!!.loadBannerAd(
                    findViewById<ConstraintLayout>(
                        R.id.preview_banner_container
                    ), getString(R.string.facebook_banner_id)
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns true when the file already exists and the caller must act itself. Returns false
     * after writing the file now, when the delegate has already acted (only if the file could be
     * written), so callers act only on true to avoid doing it twice.
     */
    fun checkDownloadImage(clickType: Int): Boolean {
        val filePath = getCurrentImageFile()
        if (filePath.exists()) {
            return true
        }
        // The delegate runs synchronously inside downloadFile, before false is returned. Trace:
        // with TYPE_SAVE_CLICK and no file, the file is written, the counter bumped, the toast and
        // snackbar shown, then false is returned, so the caller's "Already saved" branch is
        // skipped.
        downloadFile(object : DownloadDelegate {
            override fun OnSuccsess() {
                if (clickType == Utils.Instance()!!.TYPE_SETWALLPAPER_CLICK) {
                    setWallpaper()
                } else if (clickType == Utils.Instance()!!.TYPE_SAVE_CLICK) {
                    isImageSaved = true

                    // The count persists in storeUserData; it is incremented, then read back for
                    // the review check.
                    storeUserData.setInt(Consts.SAVED_IMAGE_COUNT, storeUserData.getInt(Consts.SAVED_IMAGE_COUNT) + 1)

                    val savedImageCount = storeUserData.getInt(Consts.SAVED_IMAGE_COUNT)
                    // Review prompts come only on the 1st, 3rd and 5th saves: a count moving from
                    // 2 to 3 prompts, while 3 to 4 does not.
                    if (savedImageCount == 1 || savedImageCount == 3 || savedImageCount == 5) {
                        askForReview()
                    }

                    Toast.makeText(this@PreviewWallpaperActivity, "Image Saved", Toast.LENGTH_SHORT).show()
                    showSnackBar()
                } else {
                    shareImage()
                }
            }
        })
        return false
    }

    /**
     * Writes the captured bitmap as imageFileName in saveFolder and calls the delegate only if the
     * returned file exists. It needs saveFolder assigned by getCurrentImageFile and the bitmap set
     * by onCreate's posted capture; a null delegate only writes.
     */
    fun downloadFile(downloadDelegate: DownloadDelegate?) {
        val stored = ScreenshotUtils.store(this, Utils.Instance()!!.setBitmapImage!!, imageFileName, saveFolder)
        if (downloadDelegate != null && stored.exists()) {
            downloadDelegate.OnSuccsess()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Utils.Instance()!!.showLog("=== onActivityResult $resultCode $requestCode")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview_wallpaper)
        initForReview()

        MyApplication.instance!!.facebookAdUtilsMain!!.loadBannerAd(
            findViewById<ConstraintLayout>(R.id.preview_banner_container),
            getString(R.string.facebook_banner_id)
        )

        registerBroadcast()
        updateProUI()
        // For example, a clock reading of 123 ms gives the app name followed by "123.jpg".
        imageFileName = getString(R.string.app_name) + System.currentTimeMillis() + ".jpg"

        // A gradient drawable is used if one is set, else the single color; in both cases the
        // capture is posted so it runs after layout, when the view has its size.
        if (Utils.Instance()!!.setGradient != null) {
            findViewById<ImageView>(R.id.imgPreviewWallpaper).background = Utils.Instance()!!.setGradient
            findViewById<ImageView>(R.id.imgPreviewWallpaper).post {
                Utils.Instance()!!.setBitmapImage = ScreenshotUtils.loadBitmapFromView(findViewById<ImageView>(R.id.imgPreviewWallpaper))
            }
        } else {
            findViewById<ImageView>(R.id.imgPreviewWallpaper).setBackgroundColor(Utils.Instance()!!.singleGradientColor)
            findViewById<ImageView>(R.id.imgPreviewWallpaper).post {
                Utils.Instance()!!.setBitmapImage = ScreenshotUtils.loadBitmapFromView(findViewById<ImageView>(R.id.imgPreviewWallpaper))
            }
        }

        findViewById<ImageView>(R.id.imgHome).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Leaves straight to a cleared MainActivity task only once something was saved;
                // otherwise the dialog lets the user stay.
                if (isImageSaved) {
                    checkAdCount()

                    val intent = Intent(this@PreviewWallpaperActivity, MainActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                } else {
                    unsavedWallerpaperDialog()
                }
            }
        })

        findViewById<ImageView>(R.id.imgSave).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The ad count is checked on every click, before and regardless of the permission
                // outcome.
                checkAdCount()

                checkAndRequestPermissions(object : BaseActivity.PermissonDelegate {
                    override fun onAllow() {
                        if (checkDownloadImage(Utils.Instance()!!.TYPE_SAVE_CLICK)) {
                            // The file may have been written by Apply; it is saved all the same.
                            isImageSaved = true
                            Toast.makeText(this@PreviewWallpaperActivity, "Already saved", Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            }
        })

        findViewById<LinearLayout>(R.id.viewApply).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                checkAdCount()

                checkAndRequestPermissions(object : BaseActivity.PermissonDelegate {
                    override fun onAllow() {
                        // True means the file already existed, so the chooser opens here; on false
                        // the delegate has already opened it.
                        if (checkDownloadImage(Utils.Instance()!!.TYPE_SETWALLPAPER_CLICK)) {
                            setWallpaper()
                        }
                    }
                })
            }
        })


    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with registerBroadcast in onCreate; unregistering a receiver that is not
        // registered throws IllegalArgumentException, so the two calls must stay in step.
        activity!!.unregisterReceiver(broadcastReceiver)
    }

    fun registerBroadcast() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("IS_PREMIUM_PURCHASED")
        activity!!.registerReceiver(broadcastReceiver, intentFilter)
    }

    /**
     * Callback run by downloadFile after the file has been written and found on disk.
     */
    interface DownloadDelegate {
        fun OnSuccsess()
    }
}
