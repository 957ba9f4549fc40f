/*
 * Shows wallpapers full screen in a swipeable pager and lets the user set, save or share the one
 * on screen. The list is a copy of the singleton's list, and in the all-images mode, reaching the
 * last item fetches the next page of 20 and appends it. Remote wallpapers download into a hidden
 * temp folder under the app's pictures folder, then move into that folder, get scanned into the
 * gallery and go to a set-as or share chooser. Saved wallpapers use their stored path directly.
 * pagerPos, imageUrl, uniquePath and the folders are shared state, so getCurrentImageFile must run
 * before downloadFile; a premium broadcast switches the banner ad off or on.
 */
package com.braderel.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.viewpager.widget.ViewPager

import app.util.canClick

import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.braderel.R
import com.braderel.adapter.CustomPagerAdapter
import com.braderel.base.BaseActivity
import com.braderel.base.MyApplication
import com.braderel.model.GetWallpaperList
import com.braderel.pojo.WallpaperData
import com.braderel.utility.Consts
import com.braderel.utility.Utils
import com.braderel.utility.WallpaperSingleton

import java.io.File

import kotlin.math.ceil

class SavedWallpaperDetailActivity : BaseActivity() {
    /**
     * Mode from the extras, compared with Consts.ALL_IMAGE and Consts.SAVED_IMAGE to choose
     * between downloading and using local paths.
     */
    private var selectedPage:Int = 0
    private lateinit var wallpaperDataList: ArrayList<WallpaperData>
    /**
     * Last page number already loaded; seeded from the list size in onCreate.
     */
    private var page = 0
    /**
     * Set while a page request is pending and cleared on either outcome.
     */
    private var isloading = false
    /**
     * Index of the wallpaper on screen, updated by onPageSelected and read by every action.
     */
    private var pagerPos = 0
    /**
     * Filled by getCurrentImageFile and used by downloadFile as the download source.
     */
    private var imageUrl: String = ""
    private var imageId: String = ""
    /**
     * Recomputed from the server's total on each successful page load.
     */
    private var totalPages = 1
    /**
     * Start position from the extras; shifted down by one when the promo entry is removed.
     */
    private var currentPos = 0
    private lateinit var adapter: CustomPagerAdapter

    lateinit var tempFolder: File
    lateinit var saveFolder: File

    /**
     * File name shared by the temp copy and the saved copy.
     */
    lateinit var uniquePath: String

    /**
     * Refreshes the banner state when the premium purchase broadcast arrives.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && intent.action == "IS_PREMIUM_PURCHASED")
                updateProUI()
        }
    }

    // Resolves the saved file of the current wallpaper and prepares the save and temp folders.
    private fun getCurrentImageFile(): File {

        try {
            // A null id or URL throws here and is caught below, so the fields keep their earlier
            // values.
            imageId = wallpaperDataList.get(pagerPos).wallpaperId!!

            imageUrl = wallpaperDataList.get(pagerPos).wallpaperOrignalImage!!

            val extension = ".jpg"

            // The name depends only on the id, so the same wallpaper always maps to the same file
            // and checkDownloadImage can find an earlier save.
            uniquePath = "@" + imageId + extension

            saveFolder = File(
                Environment.getExternalStorageDirectory(),
                Environment.DIRECTORY_PICTURES + "/" + Consts.APP_DIR_NAME
            )

            // mkdirs also creates any missing parent folders.
            if (!saveFolder.exists())
                saveFolder.mkdirs()

            // The temp folder sits inside saveFolder, so one level of mkdir is enough.
            tempFolder = File(saveFolder.absolutePath + "/" + ".temp/")
            if (!tempFolder.exists())
                tempFolder.mkdir()

        } catch (exception: Exception) {
            exception.printStackTrace()
        }

        // Built from the same parts as saveFolder plus uniquePath, so it matches the path
        // downloadFile moves the finished file to.
        return File(
            Environment.getExternalStorageDirectory(),
            Environment.DIRECTORY_PICTURES + "/" + Consts.APP_DIR_NAME + "/" + uniquePath
        )
    }

    // Loads the next page of wallpapers and appends it to the pager.
    private fun getWallpaperData() {
        // Raised before the request so the next page is asked for; onFailure lowers it again so a
        // later attempt retries the same page.
        page++
        isloading = true
        GetWallpaperList.Instance()!!
            .getWallpaper(this, page, object : GetWallpaperList.WallpaperListDelegate {
                override fun onFailure(errorMessage: String) {
                    isloading = false
                    page--
                }

                override fun onSuccsess(
                    totalCount: Float,
                    wallpaperList: ArrayList<WallpaperData>
                ) {
                    isloading = false
                    // For example, a totalCount of 45 gives ceil(2.25) = 3 pages.
                    totalPages = ceil(totalCount / 20.toDouble()).toInt()
                    // Appends to the same list the adapter holds, then notifies it so the pager
                    // shows the new items.
                    wallpaperDataList.addAll(wallpaperList)
                    adapter.notifyDataSetChanged()
                }
            })
    }

    private fun setWallpaper(){
        // The file must already exist, either found or downloaded by checkDownloadImage.
        var file = getCurrentImageFile()

        val intent = Intent(Intent.ACTION_ATTACH_DATA)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // A content URI from the app's FileProvider plus the read-grant flag lets the chosen app
        // open the file.
        intent.setDataAndType(FileProvider.getUriForFile(this@SavedWallpaperDetailActivity, packageName + ".provider", file), "image/jpeg")
        intent.putExtra("mimeType", "image/jpeg")
        // Request code 123; onActivityResult only passes results on to super.
        startActivityForResult(Intent.createChooser(intent, "Set as:"), 123)
    }

    /**
     * Sends the file as a stream through a share chooser, with promotional text attached.
     */
    private fun shareImage(filePath:File){

        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        shareIntent.putExtra(
            Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, packageName+".provider",filePath )
        )
        shareIntent.type = "image/*"
        shareIntent.putExtra(
            Intent.EXTRA_TEXT,
            "Create awesome Gradient wallpapers.\n" + Uri.parse("\nhttp://share.example/app")
        )
        startActivity(Intent.createChooser(shareIntent, "send"))
    }

    /**
     * Hides the banner container for premium users, otherwise shows it and loads a banner into it;
     * exceptions are only logged.
     */
    private fun updateProUI() {
        try {
            if (MyApplication.instance!!.isPremiumVersion)
                (findViewById<View>(R.id.detail_banner_container) as ConstraintLayout).visibility = View.GONE
            else {
                (findViewById<View>(R.id.detail_banner_container) as ConstraintLayout).visibility =
                    View.VISIBLE
                MyApplication.instance!!.facebookAdUtilsMain!!.loadBannerAd(
                    findViewById<View>(R.id.detail_banner_container) as ConstraintLayout,
                    getString(R.string.facebook_banner_id)
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Registers the file with the media scanner so gallery apps list it.
     */
    fun addToGallery(file: File) {
        // Nothing to do once the media scan has finished.
        MediaScannerConnection.scanFile(
            this, arrayOf(file.absolutePath),
            null, MediaScannerConnection.OnScanCompletedListener { _, _ -> }
        )
    }

    /**
     * Returns true when the current wallpaper is already saved, so the caller acts at once.
     * Otherwise it starts a download and returns false, and the action for clickType runs from the
     * download callback, so it runs once either way.
     */
    fun checkDownloadImage(clickType: Int): Boolean {
        val file = getCurrentImageFile()
        return if (file.exists()) true else {
            // Same path that downloadFile writes to, so the rename in onDownloadComplete finds it.
            val tempFile = File("$tempFolder/$uniquePath")
            downloadFile(tempFile, object : DownloadDelegate {
                override fun OnSuccsess() {
                    // A set-wallpaper click sets it, a save click only confirms, and any other
                    // type shares.
                    if (clickType == Utils.Instance()!!.TYPE_SETWALLPAPER_CLICK)
                    {
                        setWallpaper()
                    }
                    else if(clickType == Utils.Instance()!!.TYPE_SAVE_CLICK)
                        Toast.makeText(this@SavedWallpaperDetailActivity,"Image Saved",Toast.LENGTH_SHORT).show()
                    else
                    {
                        val file = getCurrentImageFile()
                        shareImage(file)
                    }
                }
            })
            false
        }
    }

    /**
     * Callback that downloadFile runs after the file has been moved into the save folder.
     */
    interface DownloadDelegate {
        fun OnSuccsess()
    }

    /**
     * Shows the progress bar while PRDownloader fetches imageUrl. Relies on imageUrl, tempFolder,
     * saveFolder and uniquePath being set by getCurrentImageFile.
     */
    fun downloadFile(outputFile: File, delegate: DownloadDelegate?) {
        (findViewById<View>(R.id.progressSaved) as ProgressBar).visibility = View.VISIBLE
        // Writes to tempFolder/uniquePath, the same path that outputFile names.
        PRDownloader.download(imageUrl, tempFolder.absolutePath, uniquePath)
            .build()
            .start(object : OnDownloadListener {

                override fun onDownloadComplete() {
                    (findViewById<View>(R.id.progressSaved) as ProgressBar).visibility = View.GONE
                    val file = File(saveFolder.absolutePath + "/" + uniquePath)
                    // Moves the download out of the temp folder into the visible save folder.
                    outputFile.renameTo(file)

                    addToGallery(file)

                    // File.delete removes a directory only when it is empty.
                    if (tempFolder.exists())
                        tempFolder.delete()

                    delegate?.OnSuccsess()
                }

                // On failure the delegate is not called, so the pending set or share does not run.
                override fun onError(error: com.downloader.Error?) {
                    (findViewById<View>(R.id.progressSaved) as ProgressBar).visibility = View.GONE
                    Toast.makeText(this@SavedWallpaperDetailActivity, "Please try again later", Toast.LENGTH_SHORT).show()
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_saved_wallpaper_detail)

        MyApplication.instance!!.facebookAdUtilsMain!!
            .loadBannerAd(
                findViewById<View>(R.id.detail_banner_container) as ConstraintLayout?,
                getString(R.string.facebook_banner_id)
            )

        // Without extras both positions stay 0.
        val extras = intent.extras
        if (extras != null) {
            currentPos = extras.getInt(Consts.WALLPAPER_CURRENT_POS)
            selectedPage = extras.getInt(Consts.SELECTED_PAGE)
        }

        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        registerBroadcast()
        updateProUI()

        if(selectedPage == Consts.ALL_IMAGE)
        {
            // Works on a copy, so removing the promo entry leaves the singleton's list as it was.
            wallpaperDataList = ArrayList(WallpaperSingleton.Instance()!!.wallpaperArrayList)
        }
        else if(selectedPage == Consts.SAVED_IMAGE){
            wallpaperDataList = ArrayList(WallpaperSingleton.Instance()!!.wallpaperArrayList)
        }

        // A first entry of type 0 is the promo item. Removing it shifts every index down, so
        // currentPos drops too, e.g. from 5 to 4.
        if (Consts.IS_PROMO_AVAILABLE && wallpaperDataList.firstOrNull()?.type == 0) {
            wallpaperDataList.removeAt(0)
            currentPos--
        }

        adapter = CustomPagerAdapter(supportFragmentManager, wallpaperDataList)

        (findViewById<View>(R.id.pagerWallpaperDetails) as ViewPager).adapter = adapter
        // Counts pages already held at 20 per page: 45 items gives 44 / 20 + 1 = 3, and an empty
        // list gives 1.
        page = (adapter.count - 1) / 20 + 1

        (findViewById<View>(R.id.pagerWallpaperDetails) as ViewPager).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {

            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {
                pagerPos = position
                // More pages load only in the all-images mode and only on reaching the last item.
                if ((findViewById<View>(R.id.pagerWallpaperDetails) as ViewPager).currentItem == adapter.count - 1 && selectedPage == Consts.ALL_IMAGE)
                    getWallpaperData()
            }
        })

        (findViewById<View>(R.id.pagerWallpaperDetails) as ViewPager).currentItem = currentPos

        (findViewById<ImageView>(R.id.imgApply)).setOnClickListener {
            if(Utils.canClick()){
                checkAdCount()
                // Saved wallpapers store a local file path in wallpaperOrignalImage, so no
                // download is needed.
                if (selectedPage == Consts.SAVED_IMAGE) {
                    val wallpaperOriginalImage = wallpaperDataList[pagerPos].wallpaperOrignalImage!!
                    val intent = Intent(Intent.ACTION_ATTACH_DATA)
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.setDataAndType(FileProvider.getUriForFile(this@SavedWallpaperDetailActivity, packageName + ".provider", File(wallpaperOriginalImage)), "image/jpeg")
                    intent.putExtra("mimeType", "image/jpeg")
                    startActivityForResult(Intent.createChooser(intent, "Set as:"), 123)
                } else {
                    checkAndRequestPermissions(object : BaseActivity.PermissonDelegate {
                        override fun onAllow() {
                            // True means the file is already on disk; false means a download began
                            // and its callback will set the wallpaper.
                            if (checkDownloadImage(Utils.Instance()!!.TYPE_SETWALLPAPER_CLICK))
                                setWallpaper()
                        }
                    })
                }
            }
        }

        (findViewById<ImageView>(R.id.imgShare)).setOnClickListener {
            if(Utils.canClick()){
                checkAdCount()
                // Saved wallpapers share their stored local file without a download.
                if (selectedPage == Consts.SAVED_IMAGE) {
                    val wallpaperOriginalImage = wallpaperDataList[pagerPos].wallpaperOrignalImage!!
                    shareImage(File(wallpaperOriginalImage))
                } else {
                    checkAndRequestPermissions(object : BaseActivity.PermissonDelegate {
                        override fun onAllow() {
                            // As with apply, a false result leaves sharing to the download
                            // callback.
                            if (checkDownloadImage(Utils.Instance()!!.TYPE_SHARE_CLICK)) {
                                val file = getCurrentImageFile()
                                shareImage(file)
                            }
                        }
                    })
                }
            }
        }

        (findViewById<ImageView>(R.id.imgHome)).setOnClickListener {
            if(Utils.canClick()){
                checkAdCount()
                onBackPressed()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in registerBroadcast.
        activity!!.unregisterReceiver(broadcastReceiver)
    }

    fun registerBroadcast() {
        // Listens only for the premium purchase action.
        val intentFilter = IntentFilter()
        intentFilter.addAction("IS_PREMIUM_PURCHASED")
        activity!!.registerReceiver(broadcastReceiver, intentFilter)
    }
}
