/*
 * Robolectric tests of the create and preview screens, using native graphics so drawn views give
 * real pixels to read back. openPreview drives the create screen, optionally picks a colour
 * swatch, taps Next and builds the preview from the captured intent. The tests cover saving a
 * gradient as JPEG, the radial gradient, the Home dialog, counting saves and asking for a review,
 * set-as through FileProvider, and the full-screen view. Colours are checked with a per-channel
 * tolerance, since JPEG is lossy. @Before clears the gradient and bitmap held on the Utils
 * singleton and resets the file provider, so one test's drawing cannot carry into the next.
 */
package com.braderel

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.ImageView
import com.braderel.activity.CreateWallpaperActivity
import com.braderel.activity.MainActivity
import com.braderel.activity.PreviewActivity
import com.braderel.activity.PreviewWallpaperActivity
import com.braderel.base.MyApplication
import com.braderel.utility.Consts
import com.braderel.utility.StoreUserData
import com.braderel.utility.Utils
import com.evlalor.addSticker.screenshot.ScreenshotUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CreatePreviewTest {
    private val app = RuntimeEnvironment.getApplication()
    private val teal = Color.parseColor("#3A7C79") // the create screen's first colour
    private val folder get() = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/" + Consts.APP_DIR_NAME)

    @Before
    fun reset() {
        TestApi.resetFileProvider()
        Utils.Instance()!!.setGradient = null
        Utils.Instance()!!.setBitmapImage = null
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    private fun click(activity: Activity, id: Int) {
        activity.findViewById<android.view.View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Create screen (swatch [swatch] picked as colour 2, if any), then Next into the preview. */
    private fun openPreview(swatch: Int? = null): PreviewWallpaperActivity {
        val create = Robolectric.buildActivity(CreateWallpaperActivity::class.java).setup().get()
        // The swatch is the index of a child of the colour row, and that child becomes colour 2.
        if (swatch != null) create.findViewById<ViewGroup>(R.id.layoutColors).getChildAt(swatch).performClick()
        click(create, R.id.btnNext)
        val next = shadowOf(create).nextStartedActivity
        assertEquals(PreviewWallpaperActivity::class.java.name, next.component!!.className)
        val preview = Robolectric.buildActivity(PreviewWallpaperActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return preview
    }

    private fun assertNear(expected: Int, actual: Int) {
        // Shifts of 16, 8 and 0 pick out the red, green and blue bytes, and the largest difference
        // must be at most 12. Example: 3A7C79 against 3C7A79 differs by 2, 2 and 0, so the check
        // passes.
        val diff = listOf(16, 8, 0).maxOf { abs((expected shr it and 255) - (actual shr it and 255)) }
        // Alpha is masked off, so the message shows two six-digit RGB values.
        assertTrue("%06x vs %06x".format(expected and 0xffffff, actual and 0xffffff), diff <= 12)
    }

    @Test
    fun createPreviewAndSaveWritesTheGradientAsJpeg() {
        val preview = openPreview(swatch = 9) // white as colour 2: teal at the top to white at the bottom
        click(preview, R.id.imgSave)
        assertEquals("Image Saved", ShadowToast.getTextOfLatestToast())

        val saved = folder.listFiles()!!.single()
        assertTrue(saved.name.endsWith(".jpg"))
        val image = ImageIO.read(saved)
        // The top is sampled 2 px in and the bottom 3 px in, away from the edges.
        assertNear(teal, image.getRGB(image.width / 2, 2))
        assertNear(Color.WHITE, image.getRGB(image.width / 2, image.height - 3))

        // the saved snackbar's action opens the Saved tab
        preview.window.decorView.findViewById<android.view.View>(com.google.android.material.R.id.snackbar_action).performClick()
        val main = shadowOf(preview).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // The intent opens MainActivity with the from_saved extra set.
        assertEquals("1", main.getStringExtra("from_saved"))
    }

    @Test
    fun aRadialGradientOnTheCreateScreenIsDrawnTheSameAfterThePreview() {
        val create = Robolectric.buildActivity(CreateWallpaperActivity::class.java).setup().get()
        val view = create.findViewById<ImageView>(R.id.imgCreateWallpaper)
        fun centre() = ScreenshotUtils.loadBitmapFromView(view).let { it.getPixel(it.width / 2, it.height / 2) }
        create.findViewById<ViewGroup>(R.id.layoutColors).getChildAt(9).performClick()
        click(create, R.id.btnRadial) // white at the centre
        assertNear(Color.WHITE, centre())
        click(create, R.id.btnNext)
        Robolectric.buildActivity(PreviewWallpaperActivity::class.java, shadowOf(create).nextStartedActivity).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertNear(Color.WHITE, centre())
    }

    @Test
    fun homeAsksAboutAnUnsavedWallpaperOnly() {
        val preview = openPreview()
        click(preview, R.id.imgHome)
        val first = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick() // No
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(first.isShowing)
        // After No the dialog closes and nothing is started.
        assertNull(shadowOf(preview).nextStartedActivity)

        click(preview, R.id.imgHome)
        val second = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick() // Exit
        shadowOf(Looper.getMainLooper()).idle()
        val exit = shadowOf(preview).nextStartedActivity
        assertEquals(MainActivity::class.java.name, exit.component!!.className)
        // Exit opens MainActivity with a cleared task.
        assertTrue(exit.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)

        // once saved, Home goes straight on
        click(preview, R.id.imgSave)
        click(preview, R.id.imgHome)
        // The latest dialog is still the old one, so no new dialog was shown.
        assertSame(second, ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(MainActivity::class.java.name, shadowOf(preview).nextStartedActivity.component!!.className)
    }

    @Test
    fun savesAreCountedAndReviewIsAskedOnTheFirstThirdAndFifth() {
        val asked = mutableListOf<Int>()
        for (n in 1..6) {
            val preview = openPreview()
            ShadowLog.clear()
            click(preview, R.id.imgSave)
            // askForReview logs the review ticket it launches the flow with
            if (ShadowLog.getLogsForTag("==>TestData").any { !it.msg.endsWith("null") }) asked += n
            if (n == 6) {
                // A second save of the same screen is refused and not counted.
                click(preview, R.id.imgSave)
                assertEquals("Already saved", ShadowToast.getTextOfLatestToast())
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the next screen's file name is later
        }
        // Of six saves, a review is asked after the 1st, 3rd and 5th only. The refused repeat does
        // not raise the count above 6.
        assertEquals(listOf(1, 3, 5), asked)
        assertEquals(6, StoreUserData(app).getInt(Consts.SAVED_IMAGE_COUNT))
    }

    @Test
    fun applySavesAndOpensSetAsWithAFileProviderUri() {
        val preview = openPreview(swatch = 2)
        click(preview, R.id.viewApply)
        val started = shadowOf(preview).nextStartedActivityForResult
        assertEquals(123, started.requestCode)
        assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
        assertEquals("Set as:", started.intent.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val attach = started.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.action)
        assertEquals("image/jpeg", attach.type)
        assertEquals("content", attach.data!!.scheme)
        assertEquals("com.braderel.provider", attach.data!!.authority)
        assertTrue(attach.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The content URI's last path segment is the name of the saved file in the pictures
        // folder.
        val image = ImageIO.read(File(folder, attach.data!!.lastPathSegment!!))
        // Swatch 2's colour sits at the bottom of the gradient.
        assertNear(Color.parseColor("#F67280"), image.getRGB(image.width / 2, image.height - 3))
    }

    @Test
    fun fullScreenShowsTheTempBitmapAndClosesOnTouch() {
        val create = Robolectric.buildActivity(CreateWallpaperActivity::class.java).setup().get()
        click(create, R.id.btnFullScreen)
        val next = shadowOf(create).nextStartedActivity
        assertEquals(PreviewActivity::class.java.name, next.component!!.className)
        // Full screen renders the create view into tempBitmap on the application, and the next
        // activity reads it from there.
        val bitmap = MyApplication.instance!!.tempBitmap!!
        assertNear(teal, bitmap.getPixel(bitmap.width / 2, bitmap.height / 2))

        val full = Robolectric.buildActivity(PreviewActivity::class.java, next).setup().get()
        val view = full.findViewById<ImageView>(R.id.ivPreview)
        TestApi.waitUntil { view.drawable != null }
        val shown = (view.drawable as BitmapDrawable).bitmap
        assertNear(teal, shown.getPixel(shown.width / 2, shown.height / 2))
        // A single touch down closes the full-screen view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        assertTrue(full.isFinishing)
    }
}
