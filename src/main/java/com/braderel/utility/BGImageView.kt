/*
 * Paints the view's background from gradiantList. setGradiant edits the list and calls
 * reloadGradiant, which sets a linear GradientDrawable for two or more colors, a flat color for
 * one, and nothing for none. circleReverseGradiant reverses the list in place, then builds a
 * radial gradient the same way. The latest drawable is kept in gradientDrawable.
 */
package com.braderel.utility

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

/**
 * ImageView whose background is drawn from a list of gradient colors
*/
class BGImageView : AppCompatImageView {
    var gradiantList = ArrayList<Int>()
    var imageSelectedColor = Color.parseColor("#3A7c79")
    var gradientDrawable: GradientDrawable? = null

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet) : super(
        context, attrs
    ) {
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
    }

    /**
     * Throws NullPointerException if read before any gradient with two or more colors has been
     * built.
     */
    val gradianColor: GradientDrawable
        get() = gradientDrawable!!

    fun circleReverseGradiant() {
        // Reversal mutates the shared list, so later reloadGradiant calls also use the reversed
        // order.
        gradiantList.reverse()
        if (gradiantList.size > 1) {
            gradientDrawable = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                gradiantList.toIntArray()
            )
            gradientDrawable!!.gradientType = GradientDrawable.RADIAL_GRADIENT
            gradientDrawable!!.gradientRadius = 700.0f
            background = gradientDrawable
        } else if (gradiantList.size == 1) {
            setBackgroundColor(gradiantList[0])
        }
    }

    fun reloadGradiant(orientation: GradientDrawable.Orientation) {
        try {
            if (gradiantList.size > 1) {
                gradientDrawable = GradientDrawable(
                    orientation,
                    gradiantList.toIntArray()
                )
                background = gradientDrawable
            } else if (gradiantList.size == 1) {
                setBackgroundColor(gradiantList[0])
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setGradiant(index: Int, color: Int) {
        try {
            if (index < gradiantList.size) {
                gradiantList[index] = color
            } else {
                // Adding at an index past size throws IndexOutOfBoundsException, which is caught
                // below; for example, with size 1, index 3 fails and leaves the background
                // unchanged.
                gradiantList.add(index, color)
            }
            reloadGradiant(GradientDrawable.Orientation.TOP_BOTTOM)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
