package com.braderel

import android.os.Looper
import com.braderel.apistub.ApiServer
import org.robolectric.Shadows.shadowOf
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.net.BindException
import javax.imageio.ImageIO

/**
 * Test support: the API stand-in on the port that R.string.base_url names, serving a data folder the
 * tests fill. One server serves the whole JVM; it reads the folder on every request.
 */
object TestApi {
    val dataDir = File("target/test-api-data")
    private var server: ApiServer? = null

    /** Fresh data: the sample documents of stubs/api-data and [wallpapers] images of plain colours. */
    fun start(wallpapers: Int = 3): File {
        resetFileProvider()
        dataDir.deleteRecursively()
        File("stubs/api-data").copyRecursively(dataDir)
        File(dataDir, "wallpapers").deleteRecursively()
        for (i in 1..wallpapers) image("wallpapers/w%03d.jpg".format(i), Color(i * 37 % 256, 90, 200))
        if (server == null) {
            server = ApiServer(dataDir, 8089)
            try {
                server!!.start()
            } catch (e: BindException) {
                // started by an earlier sandbox of this JVM, serving the same folder
            }
        }
        return dataDir
    }

    /** FileProvider keeps its roots in a static map across tests, while each test has new storage folders. */
    fun resetFileProvider() {
        val cache = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
        cache.isAccessible = true
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    fun image(path: String, color: Color, width: Int = 180, height: Int = 320): File {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = color
        g.fillRect(0, 0, width, height)
        g.dispose()
        val file = File(dataDir, path)
        file.parentFile.mkdirs()
        ImageIO.write(image, "jpg", file)
        return file
    }

    fun write(path: String, text: String) = File(dataDir, path).writeText(text)

    /** Runs the main looper until [done] holds, while the app's HTTP calls finish on their own threads. */
    fun waitUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            Thread.sleep(20)
        }
    }
}
