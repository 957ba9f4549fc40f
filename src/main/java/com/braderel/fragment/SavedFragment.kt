/*
 * Shows image files from the app's folder under the shared Pictures directory in a two-column
 * grid, with an optional full-width promo entry at the head for non-premium users. Each resume
 * checks write-storage permission and, when it is held or the platform is below M, rebuilds
 * wallpaperDataList, which is handed to the adapter and stored in WallpaperSingleton, then
 * switches between the grid and the empty-state text. A tap opens the detail screen, while a long
 * press, or a tap while items are selected, starts a contextual action mode whose menu deletes the
 * selected files or toggles select-all. The action mode reference lives in a companion field
 * shared by every instance, and a broadcast receiver registered while the view is built drops the
 * promo entry after a premium purchase.
 */
package com.braderel.fragment

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AnimationUtils
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.ads.AdView
import com.braderel.activity.SavedWallpaperDetailActivity
import com.braderel.adapter.SavedWallpaperAdapter
import com.braderel.base.BaseActivity
import com.braderel.base.MyApplication
import com.braderel.pojo.WallpaperData
import com.braderel.utility.Consts
import com.braderel.utility.StoreUserData
import com.braderel.utility.WallpaperSingleton

import gradient.wallpapers.maker.color.gradient.backgrounds.R

import java.io.File
import java.util.Arrays

class SavedFragment : Fragment() {
    /**
     * Request code passed to requestPermissions when write access is missing.
     */
    private val MY_PERMISSIONS_REQUEST = 101
    lateinit var txtLayoutEmpty: TextView
    private lateinit var savedWallpaperAdapter: SavedWallpaperAdapter
    lateinit var recyclerSavedWallpaper: RecyclerView
    /**
     * The same list object is passed to the adapter constructor and assigned to WallpaperSingleton
     * in getFiles.
     */
    private val wallpaperDataList = ArrayList<WallpaperData>()
    private lateinit var mLayoutManager: GridLayoutManager
    private var actionModeCallback: ActionModeCallback? = null
    private var fbBannerAd: AdView? = null
    var storeUserData: StoreUserData? = null

    lateinit var v: View
    lateinit var reqActivity: Activity
    /**
     * Keeps the activity for later context uses: StoreUserData, the layout manager, receiver
     * registration and the cast needed to start the action mode.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        reqActivity = activity

    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(com.braderel.R.layout.fragment_saved_wallpaper, container, false)
        // initView needs v set first because it finds the grid and empty-text views inside it.
        initView()
        return v
    }

    private fun initView() {
        storeUserData = StoreUserData(reqActivity)
        recyclerSavedWallpaper = v.findViewById(R.id.recyclerSavedWallpaper)
        txtLayoutEmpty = v.findViewById(R.id.txtLayoutEmpty)
        mLayoutManager = GridLayoutManager(reqActivity, 2)
        recyclerSavedWallpaper.layoutManager = mLayoutManager
        // The receiver is registered each time the view is built and unregistered only in
        // onDestroy.
        registerBroadcast()
        // Set the span size according to the view type at the position
        mLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Runs only during layout, after savedWallpaperAdapter is assigned below, so the
            // lateinit adapter is ready by then; view type 0 fills both columns and view type 1
            // one cell, so two saved files sit side by side under a full-width head entry.
            override fun getSpanSize(position: Int): Int {

                return when (savedWallpaperAdapter.getItemViewType(position)) {
                    0 -> 2         /*2-column*/
                    1 -> 1   /*1-column*/
                    else -> -1
                }
            }
        }
        savedWallpaperAdapter = SavedWallpaperAdapter(wallpaperDataList, requireActivity())
        savedWallpaperAdapter.setOnClickAdapter(object : SavedWallpaperAdapter.OnClickWallpaper {
            override fun onItemClicked(position: Int) {
                // While any item is selected, a tap grows or shrinks the selection instead of
                // opening the image.
                if (savedWallpaperAdapter.selectedItemCount > 0) {
                    enableActionMode(position)
                } else {
                    val intent = Intent(reqActivity, SavedWallpaperDetailActivity::class.java)
                    // The position counts the promo entry when it is at the head of the list.
                    intent.putExtra(Consts.WALLPAPER_CURRENT_POS, position)
                    intent.putExtra(Consts.SELECTED_PAGE, Consts.SAVED_IMAGE)
                    startActivity(intent)
                }
            }
        })
        recyclerSavedWallpaper.adapter = savedWallpaperAdapter
        actionModeCallback = ActionModeCallback()
        recyclerSavedWallpaper.addOnScrollListener(object : RecyclerView.OnScrollListener() {})

        runLayoutAnimation(recyclerSavedWallpaper)
    }
    private fun runLayoutAnimation(recyclerView: RecyclerView) {
        recyclerView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Removing itself first makes the animation run once, on the first frame after the
                // listener is added.
                recyclerView.viewTreeObserver.removeOnPreDrawListener(this)
                if (recyclerView.layoutManager != null) {
                    for (i in 0 until recyclerView.layoutManager!!.childCount) {
                        val child = recyclerView.layoutManager!!.getChildAt(i)
                        val animation = AnimationUtils.loadAnimation(recyclerView.context, R.anim.scale)
                        // Staggers the scale animation by child index: the first visible child
                        // takes 1000 ms, the second 1400 ms, the third 1800 ms.
                        animation.duration = ((1000 + i * 400).toLong())
                        child?.startAnimation(animation)
                    }
                }
                // Returning true lets the current frame draw.
                return true
            }
        })
    }

    private fun enableActionMode(position: Int) {
        // Only the first selection starts the action mode; later selections reuse it through the
        // shared companion field.
        if (actionMode == null) {
            actionMode = (reqActivity as AppCompatActivity).startSupportActionMode(actionModeCallback!!)
        }
        toggleSelection(position)
    }

    // toggle selection
    private fun toggleSelection(position: Int) {
        savedWallpaperAdapter.toggleSelection(position)
        val count = savedWallpaperAdapter.selectedItemCount
        // Deselecting the last item ends the mode; otherwise the title shows how many items are
        // selected.
        if (count == 0) {
            actionMode?.finish()
            actionMode = null
        } else {
            actionMode?.title = count.toString()
            actionMode?.invalidate()
        }
    }

    // select all
    private fun selectAll() {
        // Same finish-or-retitle rule as toggleSelection, applied after the adapter marks every
        // item.
        savedWallpaperAdapter.selectAll()
        val count = savedWallpaperAdapter.selectedItemCount
        if (count == 0) {
            actionMode?.finish()
            actionMode = null
        } else {
            actionMode?.title = count.toString()
            actionMode?.invalidate()
        }
    }

    // delete rows
    private fun deleteRows() {
        val selectedItems = savedWallpaperAdapter.selectedItems
        // Walks the selected positions from last to first, so when they are stored in ascending
        // order each removal leaves the lower positions still to be visited pointing at the same
        // rows.
        for (i in selectedItems.indices.reversed()) {
            val file = File(wallpaperDataList[selectedItems[i]].wallpaperOrignalImage)
            // A row is dropped from the list only when its file existed and a delete was
            // attempted; rows whose file is already gone stay in the list.
            if (file.exists()) {
                file.delete()
                wallpaperDataList.removeAt(selectedItems[i])
                // Let the media scanner update the gallery for the deleted file
                try {
                    // Scanning the removed path lets the media store update its entry; the
                    // completion callback does nothing.
                    MediaScannerConnection.scanFile(reqActivity, arrayOf(file.absolutePath), null) { s, uri -> }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // Rebinds every remaining position, since removals can shift any row.
        savedWallpaperAdapter.notifyItemRangeChanged(
            0,
            wallpaperDataList.size
        )
        // When the promo entry is at the head, it occupies one slot, so a size of 1 means no
        // saved files remain.
        if (Consts.IS_PROMO_AVAILABLE && wallpaperDataList.firstOrNull()?.type == 0) {
            if (wallpaperDataList.size == 1) {
                recyclerSavedWallpaper.visibility = View.GONE
                txtLayoutEmpty.visibility = View.VISIBLE
            } else {
                txtLayoutEmpty.visibility = View.GONE
                recyclerSavedWallpaper.visibility = View.VISIBLE
            }
        } else {
            if (wallpaperDataList.size == 0) {
                txtLayoutEmpty.visibility = View.VISIBLE
                recyclerSavedWallpaper.visibility = View.GONE
            } else {
                txtLayoutEmpty.visibility = View.GONE
                recyclerSavedWallpaper.visibility = View.VISIBLE
            }
        }
        // Finishing the mode also triggers onDestroyActionMode, which clears the adapter
        // selection.
        actionMode?.finish()
        actionMode = null
    }

    // Counts actions toward the next fullscreen ad, wrapping back to 0 at 14
    fun checkAdCount() {
        // Reads, increments and stores the counter; for example, a stored 13 becomes 14 and is
        // then reset to 0, while 5 becomes 6 and stays.
        storeUserData!!.setInt(
            Consts.KEY_FULLSCREEN_AD,
            storeUserData!!.getInt(Consts.KEY_FULLSCREEN_AD) + 1
        )
        if (storeUserData!!.getInt(Consts.KEY_FULLSCREEN_AD) == 14) {
            storeUserData!!.setInt(Consts.KEY_FULLSCREEN_AD, 0)
        }
    }

    private fun getFiles() {
        // onAllow runs here only when permission is already held or the device is below M; when a
        // request is made instead, this call does not reload the list.
        checkAndRequestPermissions(object : BaseActivity.PermissonDelegate {
            override fun onAllow() {
                // Clearing first keeps repeated resumes from stacking duplicate entries.
                wallpaperDataList.clear()
                val instance = MyApplication.instance
                // The promo entry is added only for non-premium users and only when a promo is
                // available.
                if (!instance!!.isPremiumVersion) {
                    if (Consts.IS_PROMO_AVAILABLE) {
                        wallpaperDataList.add(0, Consts.promoModel)
                    }
                }
                val savedDir = File(
                    Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/" + Consts.APP_DIR_NAME
                )
                // listFiles returns null when the folder does not exist or cannot be listed, which
                // leaves at most the promo entry.
                val files = savedDir.listFiles()
                if (files != null) {
                    //comparing files by name
                    Arrays.sort(files) { file1, file2 -> file1.name.compareTo(file2.name) }
                    for (file in files) {
                        // Any path containing .temp is skipped.
                        if (!file.absolutePath.contains(".temp")) {
                            val modal = WallpaperData()
                            modal.wallpaperImage = file.absolutePath
                            modal.wallpaperOrignalImage = file.absolutePath
                            modal.type = 1
                            wallpaperDataList.add(modal)
                        }
                    }
                    // The singleton is updated only when the folder could be listed.
                    WallpaperSingleton.Instance()!!.wallpaperArrayList = wallpaperDataList
                }
                savedWallpaperAdapter.notifyDataSetChanged()
                // When the promo entry is at the head, it occupies one slot, so a size of 1
                // means there are no saved files to show.
                if (Consts.IS_PROMO_AVAILABLE && wallpaperDataList.firstOrNull()?.type == 0) {
                    if (wallpaperDataList.size == 1) {
                        recyclerSavedWallpaper.visibility = View.GONE
                        txtLayoutEmpty.visibility = View.VISIBLE
                    } else {
                        txtLayoutEmpty.visibility = View.GONE
                        recyclerSavedWallpaper.visibility = View.VISIBLE
                    }
                } else {
                    if (wallpaperDataList.size == 0) {
                        txtLayoutEmpty.visibility = View.VISIBLE
                        recyclerSavedWallpaper.visibility = View.GONE
                    } else {
                        txtLayoutEmpty.visibility = View.GONE
                        recyclerSavedWallpaper.visibility = View.VISIBLE
                    }
                }

                // The long-press handler is installed here, so long presses start selection only
                // after a load has passed the permission check.
                savedWallpaperAdapter.setOnItemLongClickListener(object :
                    SavedWallpaperAdapter.OnItemLongClickListener {
                    override fun onItemLongClick(position: Int) {
                        enableActionMode(position)
                    }
                })
            }
        })
    }

    /**
     * Drives the contextual bar shown while items are selected.
     */
    inner class ActionModeCallback : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            mode?.menuInflater?.inflate(
                com.braderel.R.menu.menu_saved,
                menu
            )
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            // Returning false reports that the menu was not changed on refresh.
            return false
        }

        override fun onActionItemClicked(
            mode: ActionMode?,
            item: MenuItem?
        ): Boolean {
            when (item?.itemId) {
                com.braderel.R.id.action_delete -> {
                    // Both menu actions advance the fullscreen-ad counter before acting.
                    checkAdCount()
                    val adb = AlertDialog.Builder(requireActivity())
                    // Plural title and message when more than one item is selected.
                    if (savedWallpaperAdapter.selectedItemCount > 1) {
                        adb.setTitle(getString(com.braderel.R.string.title_delete_gradients))
                        adb.setMessage(getString(com.braderel.R.string.msg_delete_gradients))
                    } else {
                        adb.setTitle(getString(com.braderel.R.string.title_delete_gradient))
                        adb.setMessage(getString(com.braderel.R.string.msg_delete_gradient))
                    }
                    // Files are deleted only when the user confirms; cancel leaves the selection
                    // and the action mode open.
                    adb.setPositiveButton("DELETE") { dialog, which -> deleteRows() }
                    adb.setNegativeButton("CANCEL") { dialogInterface, which ->
                        dialogInterface?.dismiss()
                    }
                    val alert = adb.create()
                    alert.show()
                    // The buttons are fetched after show(), since the dialog creates its button
                    // views when it is first shown.
                    val nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE)
                    nbutton.setTextColor(resources.getColor(com.braderel.R.color.dialog_cancel))
                    val pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE)
                    pbutton.setTextColor(resources.getColor(com.braderel.R.color.black))
                    return true
                }
                com.braderel.R.id.action_select_all -> {
                    checkAdCount()
                    // With the promo entry at the head, every saved file is selected when the
                    // count equals size minus one: promo plus 3 files gives size 4, so 3 selected
                    // clears the selection and any lower count selects all.
                    if (Consts.IS_PROMO_AVAILABLE && wallpaperDataList.firstOrNull()?.type == 0) {
                        if (savedWallpaperAdapter.selectedItemCount == wallpaperDataList.size - 1) {
                            savedWallpaperAdapter.clearSelections()
                            actionMode?.finish()
                            actionMode = null
                        } else {
                            selectAll()
                        }
                    } else {
                        if (savedWallpaperAdapter.selectedItemCount == wallpaperDataList.size) {
                            savedWallpaperAdapter.clearSelections()
                            actionMode?.finish()
                            actionMode = null
                        } else {
                            selectAll()
                        }
                    }
                    return true
                }
            }
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode?) {
            // Runs when the mode is closed by finish() or by the user, so the adapter holds no
            // selection once the mode is gone.
            savedWallpaperAdapter.clearSelections()
            actionMode = null
        }
    }

    fun checkAndRequestPermissions(permissonDelegate: BaseActivity.PermissonDelegate) {
        // Only write access to external storage is checked.
        val wtite_perm = ContextCompat.checkSelfPermission(reqActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val listPermissionsNeeded = ArrayList<String>()

        if (wtite_perm != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        if (listPermissionsNeeded.isNotEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(listPermissionsNeeded.toTypedArray(), MY_PERMISSIONS_REQUEST)

            } else {
                //permission auto granted below M API
                permissonDelegate.onAllow()
            }
        } else {
            permissonDelegate.onAllow() // Permission already granted
        }
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(mContext: Context?, intent: Intent?) {
            if (intent != null) {
                // Only the premium-purchase action string is handled; other intents are ignored.
                if (intent.action == "IS_PREMIUM_PURCHASED") {
                    updateProUI()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with registerBroadcast, called from initView.
        reqActivity.unregisterReceiver(broadcastReceiver)
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume keeps the grid in step with the folder after returning from
        // another screen.
        getFiles()
    }

    fun registerBroadcast() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("IS_PREMIUM_PURCHASED")
        reqActivity.registerReceiver(broadcastReceiver, intentFilter)
    }
    /**
     * Removes the promo item from the list once the premium version is active,
     * so the change shows immediately.
     */
    fun updateProUI() {
        // Each pass checks the head of the list and removes it while it is a promo entry,
        // refreshing the adapter after each removal.
        if (MyApplication.instance!!.isPremiumVersion && wallpaperDataList.size >= 0) {
            for (i in 0 until wallpaperDataList.size) {
                if (Consts.IS_PROMO_AVAILABLE && wallpaperDataList[0].type == 0) {
                    wallpaperDataList.removeAt(0)
                    savedWallpaperAdapter.notifyDataSetChanged()
                }
            }
        }
    }
    companion object {
        /**
         * Held in the companion object, so one action mode reference is shared by every
         * SavedFragment instance.
         */
        var actionMode: ActionMode? = null
    }
}
