/*
 * Shows the images saved under the app's folder in the public Pictures directory in a two-column
 * grid, newest first, and hands the same list to WallpaperSingleton so that the detail screen,
 * opened with a tapped position, can look the item up by index. Loading runs once from onCreate
 * and only after the permission callback allows it. A long press, registered only when the list is
 * not empty, starts a contextual action mode in which taps toggle selection and the title shows
 * the selected count. From that mode the user can toggle select-all or confirm a delete that
 * removes the files, the list entries and the media-store records.
 */
package com.braderel.activity

import android.app.Dialog
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.braderel.R
import com.braderel.adapter.SavedWallpaperAdapter
import com.braderel.base.BaseActivity
import com.braderel.pojo.WallpaperData
import com.braderel.utility.Consts
import com.braderel.utility.WallpaperSingleton
import java.io.File
import java.util.Arrays
import java.util.Comparator

class SavedWallpaperActivity : BaseActivity() {
    internal lateinit var savedWallpaperAdapter: SavedWallpaperAdapter
    private lateinit var mLayoutManager: GridLayoutManager
    /**
     * The adapter and the singleton are given this list object, and the code changes it in place
     * and then notifies the adapter instead of building a new list.
     */
    private val wallpaperDataList = ArrayList<WallpaperData>()
    /**
     * Null whenever no contextual mode is running; each place that finishes the mode also resets
     * this, so enableActionMode can tell whether to start one.
     */
    private var actionMode: ActionMode? = null
    private var actionModeCallback: ActionModeCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_saved_wallpaper)
        supportActionBar!!.title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_back)




        //changes statusbar text color to dark
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR


        mLayoutManager = GridLayoutManager(this, 2)
        findViewById<RecyclerView>(R.id.recyclerSavedWallpaper).layoutManager = mLayoutManager
        savedWallpaperAdapter = SavedWallpaperAdapter(wallpaperDataList, this)
        savedWallpaperAdapter.setOnClickAdapter(object : SavedWallpaperAdapter.OnClickWallpaper {
            override fun onItemClicked(position: Int) {
                // While any item is selected, a tap toggles that item's selection instead of
                // opening it.
                if (savedWallpaperAdapter.selectedItemCount > 0) {
                    enableActionMode(position)
                } else {
                    val intent = Intent(this@SavedWallpaperActivity, SavedWallpaperDetailActivity::class.java)
                    // The position is an index into wallpaperDataList, which the singleton also
                    // holds, so it stays valid only while both refer to the same list contents.
                    intent.putExtra(Consts.WALLPAPER_CURRENT_POS, position)
                    intent.putExtra(Consts.SELECTED_PAGE, Consts.SAVED_IMAGE)
                    startActivity(intent)

                }
            }
        })

        findViewById<RecyclerView>(R.id.recyclerSavedWallpaper).adapter = savedWallpaperAdapter
        actionModeCallback = ActionModeCallback()

        findViewById<RecyclerView>(R.id.recyclerSavedWallpaper).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Called on every scroll event, so it must stay cheap.
                updateElevation()
            }
        })


        getFiles()
    }


    private fun getFiles() {

        // Nothing below runs until checkAndRequestPermissions calls onAllow; if it never does, the
        // grid stays empty and the empty-state view keeps its layout default.
        checkAndRequestPermissions(object :
            PermissonDelegate {
            override fun onAllow() {

                val saveFolder =
                    File(
                        Environment.getExternalStorageDirectory(),
                        Environment.DIRECTORY_PICTURES + "/" + Consts.APP_DIR_NAME
                    )


                // listFiles returns null when the folder is missing or cannot be read; then no
                // entries are added and the empty-state text is shown.
                val files = saveFolder.listFiles()
                if (files != null) {
                    // newest files first
                    Arrays.sort(
                        files,
                        Comparator<File> { f1, f2 ->
                            when {
                                // Negative means f1 goes first, so a file modified at 2000 ms
                                // sorts before one modified at 1000 ms.
                                f1.lastModified() > f2.lastModified() -> -1
                                f1.lastModified() < f2.lastModified() -> 1
                                else -> 0
                            }
                        })
                    for (i in files.indices) {
                        val fullname: String = files[i].absolutePath
                        // The check runs on the whole absolute path, so a folder name containing
                        // ".temp" would also hide the file.
                        if (!fullname.contains(".temp")) {
                            val wallpaperData = WallpaperData()
                            wallpaperData.wallpaperImage = files[i].absolutePath;
                            // Both fields get the same path; deleteRows later deletes the file
                            // named by wallpaperOrignalImage.
                            wallpaperData.wallpaperOrignalImage = files[i].absolutePath;
                            wallpaperData.type = 1
                            wallpaperDataList.add(wallpaperData)
                        }
                    }

                    // The singleton is only updated when the folder listing succeeded.
                    WallpaperSingleton.Instance()!!.wallpaperArrayList = wallpaperDataList
                }

                savedWallpaperAdapter.notifyDataSetChanged()

                if (wallpaperDataList.size == 0) {
                    findViewById<TextView>(R.id.txtLayoutEmpty).visibility = View.VISIBLE
                    // Returning here skips the long-press registration below, so an empty grid
                    // never offers selection.
                    return
                } else {
                    findViewById<TextView>(R.id.txtLayoutEmpty).visibility = View.GONE
                }

                savedWallpaperAdapter.setOnItemLongClickListener(object :
                    SavedWallpaperAdapter.OnItemLongClickListener {
                    override fun onItemLongClick(position: Int) {
                        enableActionMode(position)
                    }
                })
            }
        })
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The toolbar's back arrow behaves like the system back button.
                onBackPressed()
                return true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }


    private fun enableActionMode(position: Int) {
        if (actionMode == null) {
            // Only one action mode is started; later calls reuse it. The item that triggered the
            // mode is selected first by the toggle below.
            actionMode = startSupportActionMode(actionModeCallback!!)
        }
        toggleSelection(position)
    }


    private fun toggleSelection(position: Int) {

        savedWallpaperAdapter.toggleSelection(position)
        val count: Int = savedWallpaperAdapter.selectedItemCount

        // Deselecting the last item closes the mode, which returns taps to opening the detail
        // screen.
        if (count == 0) {
            actionMode?.finish()
            actionMode = null
        } else {
            // The title is just the count, for example "3" with three items selected.
            actionMode?.title = count.toString()
            actionMode?.invalidate()
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    fun updateElevation() {
        try {
            // Offsets up to 100 px scale linearly into the range 0 to 16: an offset of 50 gives 50
            // * 16 / 100 = 8.
            if (findViewById<RecyclerView>(R.id.recyclerSavedWallpaper).computeVerticalScrollOffset() <= 100) {
                val elevation: Int =
                    findViewById<RecyclerView>(R.id.recyclerSavedWallpaper).computeVerticalScrollOffset() * 16 / 100
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Builds the contextual menu and routes its two actions; it holds no state of its own and
     * works through the activity's fields.
     */
    inner class ActionModeCallback : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            mode?.menuInflater?.inflate(R.menu.menu_saved, menu)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            // Returning false tells the framework the menu was not changed when the mode is
            // invalidated after a selection change.
            return false
        }

        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
            when (item?.itemId) {
                R.id.action_select_all -> {
                    checkAdCount()
                    // Select-all acts as a toggle: when every item is already selected it clears
                    // the selection and closes the mode; otherwise it selects everything.
                    if (savedWallpaperAdapter.selectedItemCount == wallpaperDataList.size) {
                        savedWallpaperAdapter.clearSelections()
                        actionMode?.finish()
                        actionMode = null
                    } else
                        selectAll()
                    return true
                }

                R.id.action_delete -> {
                    checkAdCount()
                    // Deletion only happens from the discard button of this confirmation dialog;
                    // cancel just closes it.
                    val dialog = Dialog(this@SavedWallpaperActivity)
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    dialog.setContentView(R.layout.dialog_story_delete)
                    dialog.findViewById<Button>(R.id.button_discard)
                        .setOnClickListener {
                            dialog.dismiss()
                            deleteRows()
                        }
                    dialog.findViewById<Button>(R.id.button_cancel)
                        .setOnClickListener { dialog.dismiss() }
                    val params = WindowManager.LayoutParams()
                    val displaymetrics = DisplayMetrics()
                    this@SavedWallpaperActivity.windowManager.defaultDisplay.getMetrics(
                        displaymetrics
                    )
                    // The dialog's existing window attributes are copied before being resized to
                    // wrap its content and centered, so the other settings are kept.
                    params.copyFrom(dialog.window!!.attributes)
                    params.height = WindowManager.LayoutParams.WRAP_CONTENT
                    params.width = WindowManager.LayoutParams.WRAP_CONTENT
                    params.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                    dialog.window!!.attributes = params
                    dialog.show()
                    
                    return true
                }
                else -> return false
            }
        }

        override fun onDestroyActionMode(mode: ActionMode?) {
            // Runs however the mode ends, including the back button, so the selection never
            // outlives the mode.
            savedWallpaperAdapter.clearSelections()
            actionMode = null

        }
    }

    private fun selectAll() {
        savedWallpaperAdapter.selectAll()

        val count: Int = savedWallpaperAdapter.selectedItemCount
        // The count is zero only when the list is empty, in which case the mode is closed instead
        // of titled.
        if (count == 0) {
            actionMode?.finish()
            actionMode = null
        } else {
            actionMode?.title = count.toString()
            actionMode?.invalidate()
        }
    }

    private fun deleteRows() {

        val selectedPositions: List<Int> = savedWallpaperAdapter.selectedItems
        // Walks the selected positions from the last one backwards: if they are in ascending
        // order, each removeAt only shifts entries after those still to be removed, so with [1, 4]
        // position 4 goes first and 1 still points at the same item.
        var index: Int = selectedPositions.size
        while (--index >= 0) {
            val pos: Int = selectedPositions[index]
            val wallpaperFile =
                File(wallpaperDataList.get(pos).wallpaperOrignalImage)
            // An entry is removed from the list only when its file still exists; a selected entry
            // whose file is already gone stays in the grid.
            if (wallpaperFile.exists()) {
                wallpaperFile.delete()
                wallpaperDataList.removeAt(pos)
                try {
                    // Asks the media scanner to re-examine the deleted path so the system media
                    // index drops it; failures are only logged.
                    MediaScannerConnection.scanFile(
                        this, arrayOf(wallpaperFile.absolutePath), null
                    ) { path, uri -> }
                } catch (error: Exception) {
                    error.printStackTrace()
                }
            }
        }

        // Rebinds every remaining row from position 0 so the grid reflects the shortened list.
        savedWallpaperAdapter.notifyItemRangeChanged(0, wallpaperDataList.size)

        if (wallpaperDataList.size == 0) {
            findViewById<TextView>(R.id.txtLayoutEmpty).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.txtLayoutEmpty).visibility = View.GONE
        }

        // Finishing the mode triggers onDestroyActionMode, which clears the adapter's selection.
        actionMode?.finish()
        actionMode = null
    }
}
