/*
 * Builds a gradient from a fixed palette of ten swatches on a BGImageView. A slot button picks
 * which gradient index the next swatch tap writes, and each tap rewrites that index and redraws
 * with the current orientation. selectedIndex and orientationIndex are the state shared by the
 * slot, swatch and direction handlers. The size of bgImageView.gradiantList caps slot selection
 * and decides whether Next passes a copied GradientDrawable or a single colour through the Utils
 * singleton. Full screen passes a bitmap of the view through MyApplication.tempBitmap.
 */
package com.braderel.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.braderel.R
import com.braderel.base.BaseActivity
import com.braderel.base.MyApplication
import com.braderel.utility.BGImageView
import com.braderel.utility.Utils
import com.evlalor.addSticker.screenshot.ScreenshotUtils

/**
 * The Create tab's screen. Up to three colours are picked by slot onto a BGImageView, laid out in
 * a chosen direction or radially. Full screen shows it in PreviewActivity; Next hands it to
 * PreviewWallpaperActivity through Utils.
 */
class CreateWallpaperActivity : BaseActivity() {

    private lateinit var bgImageView: BGImageView
    private lateinit var slotButtons: List<Button>
    /**
     * Gradient index the next swatch tap writes. selectSlot sets it and caps it at the current
     * list size.
     */
    private var selectedIndex = 1
    /**
     * Position in orientations. The direction button advances it and wraps to 0 after the last
     * value.
     */
    private var orientationIndex = 0
    /**
     * All GradientDrawable orientations in declaration order, eight in all, so eight presses of
     * the direction button return to the first.
     */
    private val orientations = GradientDrawable.Orientation.values()
    /**
     * Each colour becomes one swatch, placed in this order.
     */
    private val colors = intArrayOf(
        Color.parseColor("#3A7C79"), Color.parseColor("#F8B195"), Color.parseColor("#F67280"),
        Color.parseColor("#C06C84"), Color.parseColor("#6C5B7B"), Color.parseColor("#355C7D"),
        Color.parseColor("#99B898"), Color.parseColor("#FECEAB"), Color.parseColor("#000000"),
        Color.parseColor("#FFFFFF")
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_wallpaper)

        bgImageView = findViewById(R.id.imgCreateWallpaper)
        bgImageView.setOnClickListener(CreateWallpaperOnClickListener())
        // Starts with one colour, and slot 2 is selected, so the first pick makes a gradient.
        bgImageView.setGradiant(0, colors[0])

        // The position in this list is the slot index, 0 to 2, passed to selectSlot.
        slotButtons = listOf(findViewById(R.id.btnColor1), findViewById(R.id.btnColor2), findViewById(R.id.btnColor3))
        for (i in slotButtons.indices) {
            slotButtons[i].setOnClickListener { selectSlot(i) }
        }
        // Runs after colour 0 is set, so the size cap in selectSlot already counts it.
        selectSlot(1)

        val layoutColors = findViewById<LinearLayout>(R.id.layoutColors)
        // 40dp in pixels. At density 2.0 this is 80px, with a gap of 80 / 4 = 20px between
        // swatches.
        val size = (40 * resources.displayMetrics.density).toInt()
        for (color in colors) {
            val swatch = View(this)
            swatch.setBackgroundColor(color)
            swatch.setOnClickListener {
                // Writes at the selected index and redraws with the current orientation. The
                // selection does not advance, so repeated taps keep replacing the same colour.
                bgImageView.setGradiant(selectedIndex, color)
                bgImageView.reloadGradiant(orientations[orientationIndex])
            }
            val params = LinearLayout.LayoutParams(size, size)
            params.marginEnd = size / 4
            layoutColors.addView(swatch, params)
        }

        findViewById<Button>(R.id.btnDirection).setOnClickListener {
            // With eight orientations, index 7 becomes (7 + 1) % 8 = 0.
            orientationIndex = (orientationIndex + 1) % orientations.size
            bgImageView.reloadGradiant(orientations[orientationIndex])
        }
        findViewById<Button>(R.id.btnRadial).setOnClickListener {
            bgImageView.circleReverseGradiant()
        }
        findViewById<Button>(R.id.btnFullScreen).setOnClickListener {
            // Captures the view as it is now drawn and hands it over through an app-wide field. It
            // throws if MyApplication.instance is null.
            MyApplication.instance!!.tempBitmap = ScreenshotUtils.loadBitmapFromView(bgImageView)
            startActivity(Intent(this, PreviewActivity::class.java))
        }
        findViewById<Button>(R.id.btnNext).setOnClickListener {
            // With more than one colour, a mutated copy is handed over, so later edits on this
            // screen do not change the drawable the preview holds.
            if (bgImageView.gradiantList.size > 1) {
                Utils.Instance()!!.setGradient = bgImageView.gradianColor.constantState!!.newDrawable().mutate() as GradientDrawable
            } else {
                // Clears any gradient left from an earlier Next, so the preview sees only the
                // single colour.
                Utils.Instance()!!.setGradient = null
                Utils.Instance()!!.singleGradientColor = bgImageView.gradiantList[0]
            }
            startActivity(Intent(this, PreviewWallpaperActivity::class.java))
        }
    }

    // A slot past the colours already chosen becomes the next free one, so slots fill in order.
    private fun selectSlot(index: Int) {
        // With one colour chosen, tapping slot 3 gives minOf(2, 1) = 1, which selects slot 2.
        selectedIndex = minOf(index, bgImageView.gradiantList.size)
        for (i in slotButtons.indices) {
            // The selected slot is fully opaque and the others are at half alpha.
            slotButtons[i].alpha = if (i == selectedIndex) 1f else 0.5f
        }
    }
}
