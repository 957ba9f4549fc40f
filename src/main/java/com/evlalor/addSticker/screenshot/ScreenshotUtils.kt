package com.evlalor.addSticker.screenshot

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.media.MediaScannerConnection
import android.os.Environment
import android.view.View
import com.downloader.R
import java.io.File
import java.io.FileOutputStream

object ScreenshotUtils {
    fun getMainDirectoryName(context: Context): File {
        //here we set the name of our directory
        val mainDir = File(Environment.getExternalStorageDirectory(), "/" + context.getString(R.string.app_name))
        //check if the directory with the following name already exists or not
        if (!mainDir.exists()) {
            //if this directory does not exist, make one
            mainDir.mkdirs()
            mainDir.mkdir()
        }
        return mainDir
    }

    /**
     * The view must already be measured and laid out. A zero width or height makes createBitmap
     * throw IllegalArgumentException.
     */
    fun loadBitmapFromView(view: View): Bitmap { //this function will take screenshot
        // Remeasuring at its own measured size keeps the view's current dimensions.
        view.measure(
            View.MeasureSpec.makeMeasureSpec(
                view.measuredWidth,
                View.MeasureSpec.EXACTLY
            ), View.MeasureSpec.makeMeasureSpec(view.measuredHeight, View.MeasureSpec.EXACTLY)
        )
        view.layout(
            view.left,
            view.top,
            view.left + view.measuredWidth,
            view.top + view.measuredHeight
        )
        // ARGB_8888 takes 4 bytes per pixel, so 1080x1920 needs about 8.3 MB.
        val returnedBitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(returnedBitmap)
        canvas.translate(0f, 0f)
        // SRC fills the bitmap with opaque white, so transparent parts of the view stay white in a
        // JPEG, which has no alpha.
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC)
        // This always equals 1, so the canvas is not resized.
        val scaleX = view.width.toFloat() / view.width
        val scaleY = view.height.toFloat() / view.height
        canvas.scale(scaleX, scaleY)
        view.draw(canvas)
        return returnedBitmap
    }

    //this function is used to save the image in given path
    fun store(context: Context, bm: Bitmap, fileName: String, saveFilePath: File): File {
        val dir = File(saveFilePath.absolutePath)
        if (!dir.exists()) {
            dir.mkdirs()
            dir.mkdir()
        }
        val file = File(saveFilePath.absolutePath, fileName)

        try {
            val fOut = FileOutputStream(file)
            fOut.use {
                bm.compress(Bitmap.CompressFormat.JPEG, 100, fOut)
                fOut.flush()
            }
            // The scan makes the new file visible to media apps. Its callback result is ignored.
            MediaScannerConnection.scanFile(
                context,
                arrayOf(file.toString()),
                null
            ) { path, _ -> }
        } catch (e: Exception) {
            e.printStackTrace()
            file.delete()
        }
        // The File is returned even when writing failed; then it does not exist.
        return file
    }
}
