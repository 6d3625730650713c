/*
 * STAND-IN (test scope, not part of the app): the app's REST backend, which can't be had here.
 * A small HTTP server on loopback (the JDK's com.sun.net.httpserver and Gson) serving the paths of
 * GarroNia.OPEN_BRACE.IpSdkApi from an in-memory store seeded from stubs/backend/seed.json.
 * Every answer is computed from the request and the store. Tests start it in-process and point the
 * app at it through the one host setting (see README.md, "Stand-ins"):
 *     val backend = StandInBackend().start()
 *     System.setProperty(IpSdkServices.HOST_PROPERTY, backend.url)
 * Alone: run main() (argument: port), it prints its address.
 */
package stubs.backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executors

class StandInBackend(seed: File = File("stubs/backend/seed.json")) {

    class Reply(val status: Int, val json: JsonObject?, val bytes: ByteArray? = null, val type: String = "application/json")

    private val db: JsonObject = JsonParser.parseString(seed.readText()).asJsonObject
    private val random = SecureRandom()
    private val accessTokens = HashMap<String, String>()      // access token -> user id
    private val expiredTokens = HashSet<String>()
    private val refreshTokens = HashMap<String, String>()     // refresh token -> user id
    private val otps = HashMap<String, Pair<String, String>>() // otp token -> (user id, code)
    private var nextId = 1000
    private val blobSignatures = HashMap<String, String>()   // file id -> signature of its upload URL
    private val uploadBlocks = HashMap<String, HashMap<String, ByteArray>>() // file id -> block id -> bytes
    private val files = HashMap<String, ByteArray>()          // file id -> committed or chunked content
    private val images = HashMap<Int, ByteArray>()
    private val analyticsSecrets = HashMap<String, String?>() // analytics client id -> secret
    private lateinit var server: HttpServer

    /** While true, a proxy in front of the API answers every request with a non-JSON 502 page. */
    @Volatile var gatewayDown = false

    /** While true, the blob store answers every block upload with a 500 (its XML error). */
    @Volatile var refuseBlocks = false

    /** When a request last came in or was last answered (System.currentTimeMillis). */
    @Volatile var lastActivityAt = 0L

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(port: Int = 0): StandInBackend {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { handle(it) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** The code last mailed to this user for the dual-auth login (what the user reads in the mail). */
    @Synchronized fun issuedOtp(email: String): String? =
        otps.values.lastOrNull { it.first == userByEmail(email)?.s("userId") }?.second

    /** Lets every access token issued so far run out, as time would. */
    @Synchronized fun expireAccessTokens() { expiredTokens.addAll(accessTokens.keys) }

    @Synchronized fun isSignedIn(accessToken: String?) = accessToken in accessTokens

    @Synchronized fun table(name: String): JsonArray = db.getAsJsonArray(name)

    private fun handle(ex: HttpExchange) {
        lastActivityAt = System.currentTimeMillis()
        val reply = try {
            if (gatewayDown) Reply(502, null, "<html><body>502 Bad Gateway</body></html>".toByteArray(), "text/html")
            else {
                val raw = ex.requestBody.readBytes()
                val body = if (raw.isNotEmpty() && ex.requestHeaders.getFirst("Content-Type").orEmpty().contains("json"))
                    runCatching { JsonParser.parseString(String(raw)).asJsonObject }.getOrElse { JsonObject() } else JsonObject()
                val query = (ex.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }.associate {
                    URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
                }
                val path = ex.requestURI.path.trim('/').split("/")
                synchronized(this) { route(ex.requestMethod, path, query, body, raw) { ex.requestHeaders.getFirst(it) } }
            }
        } catch (e: Exception) {
            Reply(500, null, "Internal Server Error: $e".toByteArray(), "text/plain")
        }
        val bytes = reply.bytes ?: Gson().toJson(reply.json).toByteArray()
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
        lastActivityAt = System.currentTimeMillis()
    }

    private fun route(method: String, path: List<String>, query: Map<String, String>, body: JsonObject, raw: ByteArray, header: (String) -> String?): Reply {
        val at = "$method /" + path.joinToString("/")
        if (path[0] == "blobs") return blob(method, path[1], query, raw, header)
        if (method == "GET" && path[0] == "images") return images[path[1].toIntOrNull()]?.let { Reply(200, null, it, "image/png") } ?: notFound("Image")
        if (path.take(2) == listOf("event", "v1")) return analytics(path.drop(2), body)
        when (at) {
            "POST /auth/login" -> return login(body)
            "POST /auth/verify-otp" -> return verifyOtp(body)
            "POST /auth/resend-otp" -> return resendOtp(body)
            "POST /auth/forgot-password" -> return userByEmail(body.s("email_id"))?.let { ok(null, "A reset link was sent to ${it.s("userEmail")}") }
                ?: fail(404, 1004, "No account uses ${body.s("email_id")}")
            "POST /auth/refresh-token" -> return refresh(header("RefreshToken"))
        }
        val token = header("AccessToken")
        val user = accessTokens[token]?.let { id -> table("users").first { it.s("userId") == id }.asJsonObject }
            ?: return fail(401, 1003, "Invalid access token")
        if (token in expiredTokens) return fail(401, 1007, "Access token expired")
        val org = user.s("organizationId")
        return when {
            at == "POST /auth/logout" -> { accessTokens.remove(token); refreshTokens.remove(header("RefreshToken")); ok(null, "Logged out") }
            at.matches(Regex("GET /organizations/[^/]+/cdn-signature")) ->
                if (path[1] != org) fail(403, 1010, "Not your organization")
                else ok(obj("cdnSignature" to "?sig=" + sha256("$org:${user.s("userId")}").take(24)))
            at == "GET /applications" -> ok(obj("applications" to page(table("applications").filter {
                it.s("organization_id") == query["organization_id"] && (query["type"].isNullOrEmpty() || it.s("type") == query["type"])
            }, query)))
            at == "GET /categories" -> ok(obj("categories" to page(table("categories").filter {
                it.s("application_id") == query["application_id"] && it.s("parent_id") == (query["parent_id"] ?: "0") &&
                    (query["is_publish"] != "1" || it.s("is_published") == "1")
            }.map { categoryView(it) }, query)))
            at == "POST /categories" -> ok(obj("category" to categoryView(insert("categories", "category_id", body, "parent_id" to "0", "is_published" to "0"))), "Category created")
            at == "POST /categories/edit" -> find("categories", "category_id", body)?.let { ok(obj("category" to categoryView(update(it, body))), "Category updated") } ?: notFound("Category")
            at == "POST /categories/delete" -> find("categories", "category_id", body)?.let { c ->
                if (table("categories").any { it.s("parent_id") == c.s("category_id") }) fail(400, 1011, "Delete the sub categories first")
                else {
                    table("tours").filter { it.s("category_id") == c.s("category_id") }.forEach { deleteTour(it) }
                    table("categories").remove(c); ok(null, "Category deleted")
                }
            } ?: notFound("Category")
            at == "POST /categories/publish" -> find("categories", "category_id", body)?.let {
                it.addProperty("is_published", body.s("publish")); ok(obj("category" to categoryView(it)), if (body.s("publish") == "1") "Category published" else "Category unpublished")
            } ?: notFound("Category")
            at == "POST /tours/list" -> ok(obj("tours" to page(table("tours").filter {
                (body.s("application_id").isEmpty() || it.s("application_id") == body.s("application_id")) &&
                    (body.s("category_id").isEmpty() || it.s("category_id") == body.s("category_id")) &&
                    (body.s("published_guides") != "1" || it.s("is_published") == "1") &&
                    it.s("tour_title").contains(body.s("search_text"), ignoreCase = true) && it.s("organization_id") == org
            }.map { tourView(it.asJsonObject, false) }, body.entrySet().associate { it.key to it.value.s() })))
            at == "GET /tours/search" -> ok(obj("tours" to page(table("tours").filter {
                it.s("organization_id") == query["organization_id"] && it.s("tour_title").contains(query["search_text"].orEmpty(), ignoreCase = true) &&
                    (query["tour_type"].isNullOrEmpty() || it.s("tour_type") == query["tour_type"])
            }.map { tourView(it.asJsonObject, false) }, query)))
            at.matches(Regex("GET /tours/\\d+(/preview)?")) -> table("tours").firstOrNull { it.s("tour_id") == path[1] }
                ?.let { ok(obj("tour" to tourView(it.asJsonObject, true))) } ?: notFound("Guide")
            at == "POST /tours" -> ok(obj("tour" to tourView(insert("tours", "tour_id", body, "is_published" to "0", "is_locked" to "0",
                "organization_id" to org, "user_id" to user.s("userId"), "creator_id" to user.s("userId"), "application_id" to
                    table("categories").firstOrNull { it.s("category_id") == body.s("category_id") }.s("application_id")), true)), "Guide created")
            at == "POST /tours/edit" -> find("tours", "tour_id", body)?.let { ok(obj("tour" to tourView(update(it, body), true)), "Guide updated") } ?: notFound("Guide")
            at == "POST /tours/delete" -> find("tours", "tour_id", body)?.let { deleteTour(it); ok(null, "Guide deleted") } ?: notFound("Guide")
            at == "POST /tours/publish" -> find("tours", "tour_id", body)?.let {
                val publish = it.s("is_published") != "1"
                if (publish && it.s("is_locked") == "1") fail(400, 1013, "Unlock the guide before publishing")
                else { it.addProperty("is_published", if (publish) "1" else "0"); ok(obj("tour" to tourView(it, false)), if (publish) "Guide published" else "Guide unpublished") }
            } ?: notFound("Guide")
            at == "POST /tours/unlock" -> find("tours", "tour_id", body)?.let {
                val lock = it.s("is_locked") != "1"
                it.addProperty("is_locked", if (lock) "1" else "0"); ok(obj("tour" to tourView(it, false)), if (lock) "Guide locked" else "Guide unlocked")
            } ?: notFound("Guide")
            at == "POST /steps" -> table("tours").firstOrNull { it.s("tour_id") == body.s("tour_id") }?.let { tour ->
                val order = (stepsOf(body.s("tour_id")).maxOfOrNull { it.s("step_order").toInt() } ?: 0) + 1
                ok(obj("step" to insert("steps", "step_id", withoutOrder(body), "step_order" to "$order",
                    "application_id" to tour.s("application_id"))), "Step created")
            } ?: notFound("Guide")
            at == "POST /steps/update" -> find("steps", "step_id", body)?.let { ok(obj("step" to update(it, withoutOrder(body))), "Step updated") } ?: notFound("Step")
            at == "POST /steps/delete" -> find("steps", "step_id", body)?.let { table("steps").remove(it); ok(null, "Step deleted") } ?: notFound("Step")
            at == "POST /steps/order" -> {
                val order = body.get("json").let { if (it.isJsonPrimitive) JsonParser.parseString(it.asString) else it }.asJsonArray
                order.map { it.asJsonObject }.forEach { o ->
                    table("steps").firstOrNull { it.s("step_id") == o.s("step_id") }?.asJsonObject?.addProperty("step_order", o.s("step_order"))
                }
                ok(obj("steps" to JsonArray().apply { stepsOf(body.s("tour_id")).forEach { add(it) } }), "Step order updated")
            }
            at == "GET /tts" -> ok(obj("audio" to Base64.getEncoder().encodeToString(speak(query["text"].orEmpty()))))
            at == "GET /upload-info" -> {
                val id = "${nextId++}"
                blobSignatures[id] = hex(8)
                ok(obj("uploadUrlInfo" to obj("fileId" to id, "fileName" to "$id.${query["mime"].orEmpty().substringAfter('/')}",
                    "fileUrl" to "$url/blobs/$id", "videoBaseUrl" to "$url/blobs/$id?sig=${blobSignatures[id]}")))
            }
            at.matches(Regex("POST /files/[^/]+")) -> if (path[1] !in blobSignatures) notFound("File")
                else { files[path[1]] = (files[path[1]] ?: ByteArray(0)) + multipartContent(raw, header("Content-Type")); ok(null, "Chunk stored") }
            at == "POST /images" || at == "POST /images/base64" -> {
                val id = nextId++
                images[id] = if (path.size == 1) raw else Base64.getMimeDecoder().decode(body.s("image"))
                ok(obj("image_id" to id, "image_path" to "$url/images/$id"), "Image uploaded")
            }
            else -> Reply(404, null, "No route for $at".toByteArray(), "text/plain")
        }
    }

    // ---------------- auth ----------------

    private fun login(body: JsonObject): Reply {
        val user = userByEmail(body.s("email_id"))
        if (user == null || user.s("password") != body.s("password")) return fail(401, 1001, "Invalid email or password")
        if (user.get("dual_auth").asBoolean) return sendOtp(user, hex(16), "A verification code was sent to ${user.s("userEmail")}")
        return ok(obj("user" to userView(user)), "Login successful")
    }

    private fun sendOtp(user: JsonObject, token: String, message: String): Reply {
        otps[token] = user.s("userId") to (100000 + random.nextInt(900000)).toString()
        return Reply(200, obj("error" to false, "code" to 1015, "message" to listOf(message), "data" to obj("token" to token)))
    }

    private fun verifyOtp(body: JsonObject): Reply {
        val pending = otps[body.s("token")] ?: return fail(401, 1016, "Verification expired, sign in again")
        if (pending.second != body.s("otp")) return fail(400, 1017, "Invalid verification code")
        otps.remove(body.s("token"))
        return ok(obj("user" to userView(table("users").first { it.s("userId") == pending.first }.asJsonObject)), "Login successful")
    }

    private fun resendOtp(body: JsonObject): Reply {
        val pending = otps[body.s("token")] ?: return fail(401, 1016, "Verification expired, sign in again")
        return sendOtp(table("users").first { it.s("userId") == pending.first }.asJsonObject, body.s("token"), "A new verification code was sent")
    }

    private fun refresh(refreshToken: String?): Reply {
        val userId = refreshTokens.remove(refreshToken) ?: return fail(401, 1009, "Invalid refresh token")
        accessTokens.entries.removeIf { it.value == userId && it.key in expiredTokens }
        return ok(issueTokens(userId))
    }

    private fun issueTokens(userId: String): JsonObject {
        val access = "at-" + hex(16)
        val refresh = "rt-" + hex(16)
        accessTokens[access] = userId
        refreshTokens[refresh] = userId
        return obj("accesstoken" to access, "refreshtoken" to refresh)
    }

    private fun userView(user: JsonObject): JsonObject {
        val view = user.deepCopy()
        view.remove("password"); view.remove("dual_auth")
        issueTokens(user.s("userId")).entrySet().forEach { view.add(it.key, it.value) }
        view.add("organization", table("organizations").first { it.s("organizationId") == user.s("organizationId") })
        return view
    }

    private fun userByEmail(email: String?) =
        table("users").firstOrNull { it.s("userEmail").equals(email, ignoreCase = true) }?.asJsonObject

    // ---------------- store ----------------

    private fun find(name: String, key: String, body: JsonObject) =
        table(name).firstOrNull { it.s(key) == body.s(key) && body.s(key).isNotEmpty() }?.asJsonObject

    /** A new record: the request's fields over the defaults, under a fresh id. */
    private fun insert(name: String, key: String, body: JsonObject, vararg defaults: Pair<String, String>): JsonObject {
        val rec = JsonObject()
        defaults.forEach { rec.addProperty(it.first, it.second) }
        update(rec, body)
        if (key == "tour_id") rec.addProperty(key, nextId++) else rec.addProperty(key, (nextId++).toString())
        table(name).add(rec)
        return rec
    }

    private fun update(rec: JsonObject, body: JsonObject): JsonObject {
        body.entrySet().filter { !it.value.isJsonNull }.forEach { rec.add(it.key, it.value.deepCopy()) }
        return rec
    }

    /** A step keeps its place unless the request gives one (the app sends 0 for "unchanged"). */
    private fun withoutOrder(body: JsonObject) = body.deepCopy().apply { if ((get("step_order").s().toIntOrNull() ?: 0) <= 0) remove("step_order") }

    private fun deleteTour(tour: JsonElement) {
        table("steps").filter { it.s("tour_id") == tour.s("tour_id") }.forEach { table("steps").remove(it) }
        table("tours").remove(tour)
    }

    private fun stepsOf(tourId: String) =
        table("steps").filter { it.s("tour_id") == tourId }.map { it.asJsonObject }.sortedBy { it.s("step_order").toIntOrNull() ?: 0 }

    private fun categoryView(category: JsonElement): JsonObject {
        val view = category.asJsonObject.deepCopy()
        val id = view.s("category_id")
        val children = table("categories").filter { it.s("parent_id") == id }
        val tours = table("tours").filter { it.s("category_id") == id }
        view.addProperty("has_child", if (children.isEmpty()) "0" else "1")
        view.addProperty("has_tour", if (tours.isEmpty()) "0" else "1")
        view.addProperty("total_sub_category", children.size.toString())
        view.addProperty("total_publish_tour", tours.count { it.s("is_published") == "1" }.toString())
        view.addProperty("total_unpublish_tour", tours.count { it.s("is_published") != "1" }.toString())
        return view
    }

    /** A tour as the app's TourPostTour reads it: every field present, steps and counts from the store. */
    private fun tourView(tour: JsonObject, withSteps: Boolean): JsonObject {
        val view = JsonObject()
        TOUR_FIELDS.forEach { view.addProperty(it, "") }
        update(view, tour)
        val steps = stepsOf(tour.s("tour_id"))
        view.addProperty("step_count", steps.size.toString())
        view.addProperty("category_title", table("categories").firstOrNull { it.s("category_id") == tour.s("category_id") }?.s("category_title").orEmpty())
        view.addProperty("app_name", table("applications").firstOrNull { it.s("application_id") == tour.s("application_id") }?.s("title").orEmpty())
        view.add("steps", JsonArray().apply { if (withSteps) steps.forEach { add(stepView(it)) } })
        view.add("media_files", tour.get("media_files") ?: JsonArray())
        // As the backend serves them: the settings the app sent, with tourType, the platform its tour_type starts with.
        view.addProperty("tour_settings", Gson().toJson((JsonParser.parseString(tour.s("tour_settings")) as? JsonObject ?: JsonObject())
            .apply { addProperty("tourType", tour.s("tour_type").substringBefore(",")) }))
        return view
    }

    /** A step with the URLs of its uploaded images (step_image: the picture, step_screen: the edited screen) and video. */
    private fun stepView(step: JsonObject) = step.deepCopy().apply {
        for ((id, link) in listOf("step_image" to "image_url", "step_screen" to "screen_url"))
            if ((s(id).toIntOrNull() ?: 0) > 0) addProperty(link, "$url/images/${s(id)}")
        // A video step's uploaded video (step_video_id as posted): its id and the URL of the stored file.
        if ((s("step_video_id").toIntOrNull() ?: 0) > 0) { addProperty("step_video", s("step_video_id")); addProperty("step_video_url", "$url/blobs/${s("step_video_id")}") }
    }

    private fun page(items: List<JsonElement>, query: Map<String, String>): JsonArray {
        val offset = query["offset"]?.toIntOrNull() ?: 0
        val limit = query["limit"]?.toIntOrNull() ?: items.size
        return JsonArray().apply { items.drop(offset).take(limit).forEach { add(it) } }
    }

    // ---------------- uploads, downloads, analytics ----------------

    /** Block blob storage behind an upload URL: blocks are stored by id, the block list joins them. */
    private fun blob(method: String, id: String, query: Map<String, String>, raw: ByteArray, header: (String) -> String?): Reply {
        if (method == "GET") return files[id]?.let { Reply(200, null, it, "application/octet-stream") } ?: notFound("File")
        // Like a blob store, failures answer in XML, not in the API's JSON envelope.
        fun blobError(status: Int, message: String) = Reply(status, null, "<?xml version=\"1.0\"?><Error><Message>$message</Message></Error>".toByteArray(), "application/xml")
        // Only the sig query value is compared, against the random value that upload-info issued;
        // Azure Blob Storage also checks a SAS URL's version, expiry and permission fields, signs
        // them, and puts a Code element beside Message in its XML errors, which these errors lack.
        if (blobSignatures[id] == null || query["sig"] != blobSignatures[id]) return blobError(403, "Bad upload signature")
        val blocks = uploadBlocks.getOrPut(id) { HashMap() }
        // Any block id is accepted here after trimming, while Azure Blob Storage requires block
        // ids to be Base64 strings of one length within a blob and rejects others.
        return when (query["comp"]) {
            // Like a blob store, Put Block (and the block list) need no x-ms-blob-type header; only a whole-blob put does.
            "block" -> if (refuseBlocks) blobError(500, "Block refused")
                else { blocks[(query["blockId"] ?: query["blockid"]).orEmpty().trim()] = raw; Reply(201, null, ByteArray(0)) }
            "blocklist" -> {
                // Only Latest entries are read, so Committed and Uncommitted entries, which Azure
                // Blob Storage also accepts in a block list, are ignored; a list made only of
                // those gets the 400 error.
                val ids = Regex("<Latest>(.*?)</Latest>", RegexOption.DOT_MATCHES_ALL).findAll(String(raw)).map { it.groupValues[1].trim() }.toList()
                if (ids.isEmpty() || ids.any { it !in blocks }) blobError(400, "Unknown block in the block list")
                else { files[id] = ids.fold(ByteArray(0)) { all, block -> all + blocks.getValue(block) }; Reply(201, null, ByteArray(0)) }
            }
            else -> blobError(400, "comp must be block or blocklist")
        }
    }

    /** The analytics service: registers a client, hands out its secret, keeps pushed events whose signature holds. */
    private fun analytics(path: List<String>, body: JsonObject): Reply {
        fun answer(status: Int, state: String, data: Any?) = Reply(status, obj("status" to state, "data" to data))
        return when {
            path.take(2) == listOf("client", "register") && path.size == 3 ->
                "client-${hex(6)}".let { analyticsSecrets[it] = null; answer(200, "success", mapOf("clientId" to it)) }
            path.take(2) == listOf("client", "secret") && path.getOrNull(2) in analyticsSecrets ->
                hex(16).also { analyticsSecrets[path[2]] = it }.let { answer(200, "success", mapOf("clientSecret" to it)) }
            path == listOf("push") -> {
                val secret = analyticsSecrets[body.s("appClientId")]
                if (secret == null || body.s("signature") != md5(md5(Gson().toJson(body.get("payload"))) + secret))
                    answer(401, "failure", mapOf("message" to "Bad signature"))
                else { table("events").add(body); answer(200, "success", mapOf("message" to "Event stored")) }
            }
            else -> answer(404, "failure", mapOf("message" to "Unknown client"))
        }
    }

    /** The content of the first part of a multipart/form-data body. */
    private fun multipartContent(raw: ByteArray, contentType: String?): ByteArray {
        val text = String(raw, Charsets.ISO_8859_1)
        val boundary = "--" + contentType.orEmpty().substringAfter("boundary=").trim('"')
        val start = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4
        return raw.copyOfRange(start, text.indexOf("\r\n$boundary", start))
    }

    /** What an upload stored under this file id (block list or chunks), as a download serves it. */
    @Synchronized fun file(id: String): ByteArray? = files[id]

    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    // ---------------- replies ----------------

    private fun ok(data: JsonElement?, message: String = "Success") =
        Reply(200, obj("error" to false, "code" to 200, "message" to listOf(message), "data" to (data ?: JsonNull.INSTANCE)))

    private fun fail(status: Int, code: Int, message: String) =
        Reply(status, obj("error" to true, "code" to code, "message" to listOf(message)))

    private fun notFound(what: String) = fail(404, 1012, "$what not found")

    /** A short clip made from the text: one 60 ms tone per character, pitch from the character (8 kHz 8-bit mono WAV). */
    private fun speak(text: String): ByteArray {
        val rate = 8000
        val pcm = ByteArrayOutputStream()
        text.forEach { ch ->
            val hz = 200.0 + (ch.code % 64) * 20
            for (i in 0 until rate * 60 / 1000) pcm.write((128 + 100 * Math.sin(2 * Math.PI * hz * i / rate)).toInt())
        }
        val data = pcm.toByteArray()
        val out = ByteArrayOutputStream()
        fun int(v: Int, n: Int) = repeat(n) { out.write((v shr (8 * it)) and 0xff) }
        out.write("RIFF".toByteArray()); int(36 + data.size, 4); out.write("WAVEfmt ".toByteArray())
        int(16, 4); int(1, 2); int(1, 2); int(rate, 4); int(rate, 4); int(1, 2); int(8, 2)
        out.write("data".toByteArray()); int(data.size, 4); out.write(data)
        return out.toByteArray()
    }

    private fun hex(n: Int) = ByteArray(n).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        val TOUR_FIELDS = listOf("category_id", "user_id", "organization_id", "tour_title", "tour_description", "tour_image",
            "tour_thumbnail", "tour_type", "tour_settings", "tour_url", "tour_order", "is_private", "is_published", "is_active",
            "creation_date", "modification_date", "application_id", "is_locked", "creator_id", "image_path", "thumbnail_path",
            "user_first_name", "user_last_name", "user_email", "category_title", "step_count", "image_url", "thumbnail_url",
            "type", "app_name", "keywords")

        private fun obj(vararg pairs: Pair<String, Any?>) = Gson().toJsonTree(mapOf(*pairs)).asJsonObject.also { o ->
            pairs.filter { it.second is JsonElement }.forEach { o.add(it.first, it.second as JsonElement) }
        }

        private fun JsonElement?.s(key: String): String = (this as? JsonObject)?.get(key).s()
        private fun JsonElement?.s(): String = if (this == null || isJsonNull) "" else if (isJsonPrimitive) asString else toString()

        @JvmStatic fun main(args: Array<String>) {
            val backend = StandInBackend().start(args.firstOrNull()?.toInt() ?: 0)
            println("stand-in backend at ${backend.url}")
        }
    }
}
