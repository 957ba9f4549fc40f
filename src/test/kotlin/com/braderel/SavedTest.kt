/*
 * Robolectric tests for the saved-wallpaper screens: the saved tab of MainActivity and the
 * standalone SavedWallpaperActivity, which both list image files from the app's Pictures folder.
 * Each test writes files with spaced modification times, launches a screen, then drives its
 * RecyclerView rows, the action-mode menu, the confirm dialogs and the detail activity it starts.
 * rows() reads the shared WallpaperSingleton list, so checks on order and on the promo entry look
 * at the same list the adapters show. setUp resets the static promo flag, promo model and action
 * mode, and recreates the folder with a hidden .temp file.
 */
package com.braderel

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.braderel.activity.MainActivity
import com.braderel.activity.SavedWallpaperActivity
import com.braderel.activity.SavedWallpaperDetailActivity
import com.braderel.adapter.CustomPagerAdapter
import com.braderel.adapter.SavedWallpaperAdapter
import com.braderel.fragment.SavedFragment
import com.braderel.iab.BillingProcessor
import com.braderel.pojo.ModelPromoBanner
import com.braderel.pojo.WallpaperData
import com.braderel.utility.Consts
import com.braderel.utility.WallpaperSingleton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SavedTest {
    /**
     * A getter, so each use resolves the external storage directory at the time of the call.
     */
    private val dir get() = File(Environment.getExternalStorageDirectory(), "Pictures/" + Consts.APP_DIR_NAME)

    @Before
    fun setUp() {
        TestApi.start(wallpapers = 0)
        // Granted up front, so listing and deleting files needs no permission flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
        Consts.IS_PROMO_AVAILABLE = false
        // A promo entry titled promo; rows() labels any entry that has no original image as promo.
        Consts.promoModel = WallpaperData().apply { modelBanner = ModelPromoBanner().apply { title = "promo" } }
        // SavedFragment.actionMode is held on the class and outlives an activity, so it is cleared
        // before each test.
        SavedFragment.actionMode = null
        dir.deleteRecursively()
        // The .temp folder with t.jpg lets later checks confirm that deletes leave it in place and
        // that nothing gets downloaded into it.
        File(dir, ".temp").mkdirs()
        File(dir, ".temp/t.jpg").writeText("temp")
    }

    /**
     * Each file's content is its own name, and modification times grow with argument order
     * (1,000,000 ms, 2,000,000 ms, and so on), so the last name given is the newest.
     */
    private fun save(vararg names: String) = names.forEachIndexed { i, n ->
        File(dir, n).apply { writeText(n) }.setLastModified(1_000_000L * (i + 1))
    }

    /**
     * The from_saved extra makes MainActivity open on the saved tab.
     */
    private fun savedTab(): Activity =
        Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("from_saved", true)).setup().get()

    /**
     * Idles the main looper after finding the list, so pending adapter updates are applied before
     * rows are read.
     */
    private fun Activity.list() = findViewById<RecyclerView>(R.id.recyclerSavedWallpaper)
        .also { shadowOf(Looper.getMainLooper()).idle() }
    private fun Activity.adapter() = list().adapter as SavedWallpaperAdapter
    /**
     * Throws when the row at pos is not bound; the list must already have laid it out.
     */
    private fun Activity.row(pos: Int): View =
        list().findViewHolderForAdapterPosition(pos)!!.itemView.findViewById(R.id.imgSavedWallpaper)
    /**
     * File names of the singleton's entries, with promo standing in for entries that have no
     * original image path.
     */
    private fun rows() = WallpaperSingleton.Instance()!!.wallpaperArrayList
        .map { it.wallpaperOrignalImage?.let { p -> File(p).name } ?: "promo" }
    private fun Activity.empty() = findViewById<TextView>(R.id.txtLayoutEmpty).visibility
    /**
     * Runs a menu item of the given action mode as if it were tapped, then idles so that follow-up
     * dialogs and list updates run.
     */
    private fun action(id: Int, mode: androidx.appcompat.view.ActionMode?) {
        mode!!.menu.performIdentifierAction(id, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }
    /**
     * Checks that the intent targets the detail screen on the saved-image page, launches it, and
     * returns it together with the name of the file on the pager's current page.
     */
    private fun detailOf(started: Intent): Pair<SavedWallpaperDetailActivity, String> {
        assertEquals(SavedWallpaperDetailActivity::class.java.name, started.component!!.className)
        assertEquals(Consts.SAVED_IMAGE, started.getIntExtra(Consts.SELECTED_PAGE, 0))
        val detail = Robolectric.buildActivity(SavedWallpaperDetailActivity::class.java, started).setup().get()
        val pager = detail.findViewById<ViewPager>(R.id.pagerWallpaperDetails)
        val shown = (pager.adapter as CustomPagerAdapter).wallpaperList[pager.currentItem].wallpaperOrignalImage!!
        return detail to File(shown).name
    }
    /**
     * The wrapped intent may carry the file either as its data or as EXTRA_STREAM; both are
     * accepted.
     */
    private fun streamOf(chooser: Intent): Uri {
        val inner = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        return inner.data ?: inner.getParcelableExtra(Intent.EXTRA_STREAM)!!
    }

    @Test
    fun savedTabListsFilesAndDeletesTheSelectionAfterConfirm() {
        save("a.jpg", "b.jpg", "c.jpg")
        val main = savedTab()
        assertEquals(listOf("a.jpg", "b.jpg", "c.jpg"), rows())
        assertEquals(3, main.adapter().itemCount)
        // A long press starts selection on row 0; later taps toggle rows, so the selection ends as
        // 0 and 2 and the action mode title shows the count 2.
        main.row(0).performLongClick()
        main.row(1).performClick()
        main.row(1).performClick() // tap while selecting toggles back off
        main.row(2).performClick()
        assertEquals(listOf(0, 2), main.adapter().selectedItems)
        assertEquals("2", SavedFragment.actionMode!!.title)

        action(R.id.action_delete, SavedFragment.actionMode)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main.getString(R.string.title_delete_gradients), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // Confirming deletes the selected a.jpg and c.jpg; only b.jpg and the .temp folder may
        // remain.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("b.jpg", ".temp"), dir.list()!!.sortedBy { it.length })
        // The adapter drops both rows, clears its selection, and the action mode ends.
        assertEquals(1, main.adapter().itemCount)
        assertEquals(0, main.adapter().selectedItemCount)
        assertNull(SavedFragment.actionMode)
    }

    @Test
    fun selectAllWithAndWithoutPromoSelectsEveryFileAndASecondClears() {
        save("a.jpg", "b.jpg")
        // (promo available, premium): the promo entry heads the list only when available and not premium
        for ((promo, premium) in listOf(false to false, true to false, true to true)) {
            Consts.IS_PROMO_AVAILABLE = promo
            // Premium is injected through purchasedForTests only while the activity starts;
            // finally clears it even if the launch throws.
            if (premium) BillingProcessor.purchasedForTests.add(Consts.IN_APP_LIVE_PURCHASE)
            val main = try { savedTab() } finally { BillingProcessor.purchasedForTests.clear() }
            // Index of the first file row: 1 when the promo entry heads the list, else 0. drop(1 -
            // first) removes the promo label when the entry is absent.
            val first = if (promo && !premium) 1 else 0
            assertEquals(listOf("promo", "a.jpg", "b.jpg").drop(1 - first), rows())
            main.row(first).performLongClick()
            // Select all must pick every file row but not the promo entry; a second select all
            // clears the selection and closes the action mode.
            action(R.id.action_select_all, SavedFragment.actionMode)
            assertEquals(listOf(first, first + 1), main.adapter().selectedItems)
            action(R.id.action_select_all, SavedFragment.actionMode)
            assertEquals(0, main.adapter().selectedItemCount)
            assertNull(SavedFragment.actionMode)
        }
    }

    @Test
    fun tapOpensTheDetailOnTheSavedFileAndApplyShareUseIt() {
        save("a.jpg", "b.jpg")
        Consts.IS_PROMO_AVAILABLE = true
        val main = savedTab()
        // With the promo entry at index 0, row 2 is b.jpg, the second file.
        main.row(2).performClick()
        val (detail, shown) = detailOf(shadowOf(main).nextStartedActivity)
        assertEquals("b.jpg", shown)

        // Apply and Share must each open a chooser on the saved file itself.
        for (id in listOf(R.id.imgApply, R.id.imgShare)) {
            // Two seconds of fake time pass before each tap, so the taps are never back to back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            detail.findViewById<View>(id).performClick()
            val chooser = shadowOf(detail).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            assertEquals("b.jpg", streamOf(chooser).lastPathSegment)
        }
        assertEquals(listOf("t.jpg"), File(dir, ".temp").list()!!.toList()) // nothing downloaded
    }

    @Test
    fun emptyTextShowsWhenNothingIsSaved() {
        // With no files the empty text shows and the list is hidden, whether or not a promo is
        // available.
        for (promo in listOf(false, true)) {
            Consts.IS_PROMO_AVAILABLE = promo
            val main = savedTab()
            assertEquals(View.VISIBLE, main.empty())
            assertEquals(View.GONE, main.list().visibility)
        }
        // The standalone activity shows the same empty text.
        val own = Robolectric.buildActivity(SavedWallpaperActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, own.empty())
    }

    @Test
    fun savedWallpaperActivityOpensOnItsOwnSelectsAllOpensAndDeletes() {
        save("old.jpg", "new.jpg")
        Consts.IS_PROMO_AVAILABLE = true // the activity lists no promo entry
        val own = Robolectric.buildActivity(SavedWallpaperActivity::class.java).setup().get()
        // The standalone screen sets up its own action bar.
        assertFalse(own.supportActionBar == null)
        // Here new.jpg must be listed before old.jpg.
        assertEquals(listOf("new.jpg", "old.jpg"), rows())
        assertEquals(2, own.adapter().itemCount)
        own.row(0).performClick()
        assertEquals("new.jpg", detailOf(shadowOf(own).nextStartedActivity).second)

        own.row(1).performLongClick()
        // This activity keeps its action mode in its own private actionMode field, which is read
        // by reflection on the instance.
        val mode = own.javaClass.getDeclaredField("actionMode").apply { isAccessible = true }
        action(R.id.action_select_all, mode.get(own) as androidx.appcompat.view.ActionMode)
        assertEquals(listOf(0, 1), own.adapter().selectedItems)
        action(R.id.action_delete, mode.get(own) as androidx.appcompat.view.ActionMode)
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        // This screen confirms deletion through a custom dialog, and its button_discard button
        // carries out the delete.
        dialog.findViewById<View>(R.id.button_discard).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // Every saved file is gone, the hidden .temp folder stays, and the empty text returns.
        assertEquals(listOf(".temp"), dir.list()!!.toList())
        assertEquals(0, own.adapter().itemCount)
        assertEquals(View.VISIBLE, own.empty())
    }
}
