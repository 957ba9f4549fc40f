// Stand-in for the app's API server: answers the routes the app calls under /api/ (POST, form-encoded,
// JSON answers) and serves files under /files/ (GET), all worked out from a data folder, on 127.0.0.1 only.
// Data folder: wallpapers/*.jpg|png (+ optional wallpapers/records.json: {"<name>": {"status":0,...}}),
// settings.json ({"extras":..,"rateapp":..}), appshare.json, ads.json, updates.json ({"data":[..]}),
// privacy.html; install writes installs.json. "{files}" in the JSON files becomes this server's /files/ URL.
package com.braderel.apistub

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

class ApiServer(val dataDir: File, val port: Int = 8089) {
    val baseUrl = "http://127.0.0.1:$port/api/"
    private val filesUrl = "http://127.0.0.1:$port/files/"
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val thumbnails = ConcurrentHashMap<String, Pair<Long, ByteArray>>()
    private var server: HttpServer? = null

    fun start() {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/api/") { handle(it) { api(it) } }
            createContext("/files/") { handle(it) { file(it) } }
            createContext("/") { handle(it) { notFound(it) } }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            e.printStackTrace()
            send(ex, 500, "{\"status\":false}".toByteArray(), "application/json")
        } finally {
            ex.close()
        }
    }

    private fun api(ex: HttpExchange) {
        val form = form(ex)
        val answer: JsonObject = when (ex.requestURI.path.removePrefix("/api/").trimEnd('/')) {
            "contents" -> contents(form)
            "ads" -> list(records("ads.json"), form)
            "updates" -> list(records("updates.json"), form)
            "appshare" -> answer(appshare())
            "update" -> answer(JsonObject().apply { add("extra", update()) })
            "pages/privacy-policy" -> answer(JsonObject().apply {
                addProperty("content", File(dataDir, "privacy.html").readText())
            })
            "settings" -> answer(settings())
            "install" -> install(form)
            else -> return notFound(ex)
        }
        send(ex, 200, gson.toJson(answer).toByteArray(), "application/json")
    }

    // form fields of the body (x-www-form-urlencoded) and of the query string
    private fun form(ex: HttpExchange): Map<String, String> {
        val text = (ex.requestURI.rawQuery ?: "") + "&" + ex.requestBody.readBytes().toString(Charsets.UTF_8)
        return text.split("&").filter { it.isNotEmpty() }.associate {
            val pair = it.split("=", limit = 2)
            URLDecoder.decode(pair[0], "UTF-8") to URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
        }
    }

    private fun answer(data: JsonElement) = JsonObject().apply {
        addProperty("status", true)
        add("data", data)
    }

    private fun json(name: String): JsonElement =
        JsonParser().parse(File(dataDir, name).readText().replace("{files}", filesUrl))

    private fun records(name: String): List<JsonObject> =
        json(name).asJsonObject.getAsJsonArray("data").map { it.asJsonObject }

    private fun text(record: JsonObject, column: String): String? =
        record.get(column)?.takeIf { it.isJsonPrimitive }?.asString

    // where (JSON array of {column, operator, value}), order_by, limit and page (1-based); count = all matching
    private fun select(records: List<JsonObject>, form: Map<String, String>): Pair<Int, List<JsonObject>> {
        val where = form["where"]?.let { JsonParser().parse(it).asJsonArray.map { c -> c.asJsonObject } } ?: emptyList()
        var list = records.filter { record ->
            where.all {
                val same = text(record, it.get("column").asString) == it.get("value").asString
                when (it.get("operator").asString) {
                    "=" -> same
                    "!=" -> !same
                    else -> false
                }
            }
        }
        form["order_by"]?.takeIf { it.isNotEmpty() }?.let { column ->
            val order = Comparator<JsonObject> { a, b ->
                val x = a.get(column)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive
                val y = b.get(column)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive
                if (x != null && y != null && x.isNumber && y.isNumber) x.asDouble.compareTo(y.asDouble)
                else (x?.asString ?: "").compareTo(y?.asString ?: "")
            }
            list = list.sortedWith(if (column == "created_at") order.reversed() else order)
        }
        val count = list.size
        val limit = form["limit"]?.toIntOrNull() ?: 0
        if (limit > 0) {
            list = list.drop((maxOf(1, form["page"]?.toIntOrNull() ?: 1) - 1) * limit).take(limit)
        }
        return count to list
    }

    private fun listAnswer(count: Int, data: List<JsonElement>) = JsonObject().apply {
        addProperty("status", true)
        addProperty("count", count)
        addProperty("server_time", System.currentTimeMillis() / 1000)
        add("data", JsonArray().apply { data.forEach { add(it) } })
    }

    private fun list(records: List<JsonObject>, form: Map<String, String>): JsonObject {
        val (count, list) = select(records, form)
        return listAnswer(count, list)
    }

    private fun contents(form: Map<String, String>): JsonObject {
        val folder = File(dataDir, "wallpapers")
        val overrides = File(folder, "records.json").takeIf { it.exists() }
            ?.let { JsonParser().parse(it.readText()).asJsonObject }
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }
        val images = (folder.listFiles() ?: emptyArray())
            .filter { it.isFile && it.extension.lowercase() in listOf("jpg", "jpeg", "png") }
            .sortedBy { it.name }
        val records = images.mapIndexed { i, file ->
            JsonObject().apply {
                addProperty("id", i + 1)
                addProperty("name", file.name)
                addProperty("status", 1)
                addProperty("scheduled", 0)
                addProperty("created_at", dateFormat.format(Date(file.lastModified())))
                overrides?.getAsJsonObject(file.name)?.entrySet()?.forEach { (key, value) -> add(key, value) }
            }
        }
        val (count, list) = select(records, form)
        return listAnswer(count, list.map { record ->
            JsonObject().apply {
                addProperty("id", text(record, "id"))
                add("wallpaper", JsonObject().apply {
                    addProperty("name", text(record, "name"))
                    addProperty("folder_path", filesUrl + "wallpapers/")
                })
            }
        })
    }

    // the appshare record, its image's sizes read from the image file
    private fun appshare(): JsonObject {
        val share = json("appshare.json").asJsonObject
        val image = share.getAsJsonObject("image") ?: return share
        val file = File(dataDir, image.get("folder_path").asString.removePrefix(filesUrl) + image.get("name").asString)
        if (!image.has("files") && file.exists()) {
            val original = ImageIO.read(file)
            val small = ImageIO.read(thumbnail(file).inputStream())
            image.add("files", JsonObject().apply {
                add("original", size(original, file.length()))
                add("128px", size(small, thumbnail(file).size.toLong()))
            })
            image.addProperty("mimetype", if (file.extension.lowercase() == "png") "image/png" else "image/jpeg")
        }
        return share
    }

    private fun size(image: BufferedImage, bytes: Long) = JsonObject().apply {
        addProperty("width", image.width)
        addProperty("height", image.height)
        addProperty("size", bytes)
    }

    // policy and feedback mail, from the settings document's extras
    private fun update(): JsonObject {
        val extras = json("settings.json").asJsonObject.getAsJsonObject("extras")
        return JsonObject().apply {
            addProperty("policy", text(extras, "policy_url"))
            addProperty("feedback_mail", text(extras, "feedback_mail"))
        }
    }

    // settings.json with appshare (appshare.json) and updates (newest active record of updates.json) joined in
    private fun settings(): JsonObject {
        val settings = json("settings.json").asJsonObject
        if (!settings.has("appshare")) settings.add("appshare", appshare())
        if (!settings.has("updates")) {
            val newest = records("updates.json").filter { text(it, "status") == "1" }.maxByOrNull { text(it, "created_at") ?: "" }
            settings.add("updates", newest ?: JsonNull.INSTANCE)
        }
        return settings
    }

    @Synchronized
    private fun install(form: Map<String, String>): JsonObject {
        val token = form["unique_token"]
        if (token.isNullOrEmpty()) return JsonObject().apply { addProperty("status", false) }
        val file = File(dataDir, "installs.json")
        val installs = if (file.exists()) JsonParser().parse(file.readText()).asJsonArray else JsonArray()
        if (installs.none { text(it.asJsonObject, "unique_token") == token && text(it.asJsonObject, "version") == form["version"] }) {
            installs.add(JsonObject().apply {
                addProperty("unique_token", token)
                addProperty("version", form["version"])
                addProperty("created_at", System.currentTimeMillis() / 1000)
            })
            file.writeText(gson.toJson(installs))
        }
        return JsonObject().apply { addProperty("status", true) }
    }

    // /files/<path>: the file of the data folder; /files/<dir>/128px/<name>: <dir>/<name> scaled to 128 px wide
    private fun file(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/files/")
        val file = File(dataDir, path)
        if (path.split("/").contains("..")) return notFound(ex)
        val type = when (file.extension.lowercase()) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "html" -> "text/html; charset=utf-8"
            "json" -> "application/json"
            else -> "application/octet-stream"
        }
        val original = File(file.parentFile.parentFile, file.name)
        when {
            file.isFile -> send(ex, 200, file.readBytes(), type)
            file.parentFile.name == "128px" && original.isFile -> send(ex, 200, thumbnail(original), type)
            else -> notFound(ex)
        }
    }

    private fun thumbnail(file: File): ByteArray {
        val cached = thumbnails[file.path]
        if (cached != null && cached.first == file.lastModified()) return cached.second
        val image = ImageIO.read(file)
        val height = maxOf(1, image.height * 128 / image.width)
        val small = BufferedImage(128, height, BufferedImage.TYPE_INT_RGB)
        small.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            drawImage(image, 0, 0, 128, height, null)
            dispose()
        }
        val bytes = ByteArrayOutputStream().also {
            ImageIO.write(small, if (file.extension.lowercase() == "png") "png" else "jpg", it)
        }.toByteArray()
        thumbnails[file.path] = file.lastModified() to bytes
        return bytes
    }

    private fun notFound(ex: HttpExchange) = send(ex, 404, "{\"status\":false}".toByteArray(), "application/json")

    private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.write(body)
    }
}

// args: data folder (default stubs/api-data), port (default 8089)
fun main(args: Array<String>) {
    val server = ApiServer(File(args.getOrElse(0) { "stubs/api-data" }), args.getOrNull(1)?.toInt() ?: 8089)
    server.start()
    println("API stand-in at ${server.baseUrl}")
    Thread.currentThread().join()
}
