/*
 * Shows the bitmap held in MyApplication's tempBitmap, loaded with Glide, and closes on a touch on
 * the image or anywhere else the activity receives one.
 */
package com.braderel.activity

import android.graphics.Bitmap
import android.os.Bundle
import android.view.MotionEvent
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.braderel.R
import com.braderel.base.BaseActivity
import com.braderel.base.MyApplication

class PreviewActivity : BaseActivity() {
    private var bitmap: Bitmap? = null

    private fun initViews() {
        // Any failure, such as a null application instance, is printed and swallowed, leaving the
        // preview empty.
        try {
            bitmap = MyApplication.instance!!.tempBitmap
            Glide.with(this).load(bitmap).into(findViewById<ImageView>(R.id.ivPreview))
            findViewById<ImageView>(R.id.ivPreview).setOnTouchListener { view, motionEvent ->
                if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                    this@PreviewActivity.finish()
                }
                // Runs for every touch event, so the fade-out exit is set for the close started on
                // ACTION_DOWN.
                overridePendingTransition(0, R.anim.fade_out)
                // Returning false leaves the event unconsumed, so the view does not receive the
                // rest of the gesture.
                false
            }
            findViewById<ImageView>(R.id.ivPreview).onFocusChangeListener = PerformClickOnFocusListener
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview)
        initViews()
        setFinishOnTouchOutside(true)
        onWindowFocusChanged(false)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Any touch that reaches the activity acts like the back key and closes the preview.
        onBackPressed()
        return super.onTouchEvent(event)
    }
}
