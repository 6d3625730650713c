/*
 * STAND-IN (test scope, not part of the app): the app's REST backend, which can't be had here.
 * A small HTTP server on loopback (the JDK's com.sun.net.httpserver and Gson) serving the paths of
 * GarroNia.OPEN_BRACE.IpSdkApi from an in-memory store seeded from stubs/backend/seed.json.
 * Every answer is computed from the request and the store. Tests start it in-process and point the
 * app at it through the one host setting (see /work/notes/BACKEND.md):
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
    private lateinit var server: HttpServer

    /** While true, a proxy in front of the API answers every request with a non-JSON 502 page. */
    @Volatile var gatewayDown = false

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

    @Synchronized fun table(name: String): JsonArray = db.getAsJsonArray(name)

    private fun handle(ex: HttpExchange) {
        val reply = try {
            if (gatewayDown) Reply(502, null, "<html><body>502 Bad Gateway</body></html>".toByteArray(), "text/html")
            else {
                val raw = ex.requestBody.readBytes()
                val body = if (raw.isNotEmpty() && ex.requestHeaders.getFirst("Content-Type").orEmpty().contains("json"))
                    JsonParser.parseString(String(raw)).asJsonObject else JsonObject()
                val query = (ex.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }.associate {
                    URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
                }
                val path = ex.requestURI.path.trim('/').split("/")
                synchronized(this) { route(ex.requestMethod, path, query, body) { ex.requestHeaders.getFirst(it) } }
            }
        } catch (e: Exception) {
            Reply(500, null, "Internal Server Error: $e".toByteArray(), "text/plain")
        }
        val bytes = reply.bytes ?: Gson().toJson(reply.json).toByteArray()
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, p: List<String>, q: Map<String, String>, b: JsonObject, header: (String) -> String?): Reply {
        val at = "$method /" + p.joinToString("/")
        when (at) {
            "POST /auth/login" -> return login(b)
            "POST /auth/verify-otp" -> return verifyOtp(b)
            "POST /auth/resend-otp" -> return resendOtp(b)
            "POST /auth/forgot-password" -> return userByEmail(b.s("email_id"))?.let { ok(null, "A reset link was sent to ${it.s("userEmail")}") }
                ?: fail(404, 1004, "No account uses ${b.s("email_id")}")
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
                if (p[1] != org) fail(403, 1010, "Not your organization")
                else ok(obj("cdnSignature" to "?sig=" + sha256("$org:${user.s("userId")}").take(24)))
            at == "GET /applications" -> ok(obj("applications" to page(table("applications").filter {
                it.s("organization_id") == q["organization_id"] && (q["type"].isNullOrEmpty() || it.s("type") == q["type"])
            }, q)))
            at == "GET /categories" -> ok(obj("categories" to page(table("categories").filter {
                it.s("application_id") == q["application_id"] && it.s("parent_id") == (q["parent_id"] ?: "0") &&
                    (q["is_publish"] != "1" || it.s("is_published") == "1")
            }.map { categoryView(it) }, q)))
            at == "POST /categories" -> ok(obj("category" to categoryView(insert("categories", "category_id", b, "parent_id" to "0", "is_published" to "0"))), "Category created")
            at == "POST /categories/edit" -> find("categories", "category_id", b)?.let { ok(obj("category" to categoryView(update(it, b))), "Category updated") } ?: notFound("Category")
            at == "POST /categories/delete" -> find("categories", "category_id", b)?.let { c ->
                if (table("categories").any { it.s("parent_id") == c.s("category_id") }) fail(400, 1011, "Delete the sub categories first")
                else {
                    table("tours").filter { it.s("category_id") == c.s("category_id") }.forEach { deleteTour(it) }
                    table("categories").remove(c); ok(null, "Category deleted")
                }
            } ?: notFound("Category")
            at == "POST /categories/publish" -> find("categories", "category_id", b)?.let {
                it.addProperty("is_published", b.s("publish")); ok(obj("category" to categoryView(it)), if (b.s("publish") == "1") "Category published" else "Category unpublished")
            } ?: notFound("Category")
            at == "POST /tours/list" -> ok(obj("tours" to page(table("tours").filter {
                (b.s("application_id").isEmpty() || it.s("application_id") == b.s("application_id")) &&
                    (b.s("category_id").isEmpty() || it.s("category_id") == b.s("category_id")) &&
                    (b.s("published_guides") != "1" || it.s("is_published") == "1") &&
                    it.s("tour_title").contains(b.s("search_text"), ignoreCase = true) && it.s("organization_id") == org
            }.map { tourView(it.asJsonObject, false) }, b.entrySet().associate { it.key to it.value.s() })))
            at == "GET /tours/search" -> ok(obj("tours" to page(table("tours").filter {
                it.s("organization_id") == q["organization_id"] && it.s("tour_title").contains(q["search_text"].orEmpty(), ignoreCase = true) &&
                    (q["tour_type"].isNullOrEmpty() || it.s("tour_type") == q["tour_type"])
            }.map { tourView(it.asJsonObject, false) }, q)))
            at.matches(Regex("GET /tours/\\d+(/preview)?")) -> table("tours").firstOrNull { it.s("tour_id") == p[1] }
                ?.let { ok(obj("tour" to tourView(it.asJsonObject, true))) } ?: notFound("Guide")
            at == "POST /tours" -> ok(obj("tour" to tourView(insert("tours", "tour_id", b, "is_published" to "0", "is_locked" to "0",
                "organization_id" to org, "user_id" to user.s("userId"), "creator_id" to user.s("userId")), true)), "Guide created")
            at == "POST /tours/edit" -> find("tours", "tour_id", b)?.let { ok(obj("tour" to tourView(update(it, b), true)), "Guide updated") } ?: notFound("Guide")
            at == "POST /tours/delete" -> find("tours", "tour_id", b)?.let { deleteTour(it); ok(null, "Guide deleted") } ?: notFound("Guide")
            at == "POST /tours/publish" -> find("tours", "tour_id", b)?.let {
                val publish = it.s("is_published") != "1"
                if (publish && it.s("is_locked") == "1") fail(400, 1013, "Unlock the guide before publishing")
                else { it.addProperty("is_published", if (publish) "1" else "0"); ok(obj("tour" to tourView(it, false)), if (publish) "Guide published" else "Guide unpublished") }
            } ?: notFound("Guide")
            at == "POST /tours/unlock" -> find("tours", "tour_id", b)?.let {
                val lock = it.s("is_locked") != "1"
                it.addProperty("is_locked", if (lock) "1" else "0"); ok(obj("tour" to tourView(it, false)), if (lock) "Guide locked" else "Guide unlocked")
            } ?: notFound("Guide")
            at == "POST /steps" -> table("tours").firstOrNull { it.s("tour_id") == b.s("tour_id") }?.let {
                val order = (stepsOf(b.s("tour_id")).maxOfOrNull { it.s("step_order").toInt() } ?: 0) + 1
                ok(obj("step" to insert("steps", "step_id", b, "step_order" to "$order")), "Step created")
            } ?: notFound("Guide")
            at == "POST /steps/update" -> find("steps", "step_id", b)?.let { ok(obj("step" to update(it, b)), "Step updated") } ?: notFound("Step")
            at == "POST /steps/delete" -> find("steps", "step_id", b)?.let { table("steps").remove(it); ok(null, "Step deleted") } ?: notFound("Step")
            at == "POST /steps/order" -> {
                val order = b.get("json").let { if (it.isJsonPrimitive) JsonParser.parseString(it.asString) else it }.asJsonArray
                order.map { it.asJsonObject }.forEach { o ->
                    table("steps").firstOrNull { it.s("step_id") == o.s("step_id") }?.asJsonObject?.addProperty("step_order", o.s("step_order"))
                }
                ok(obj("steps" to JsonArray().apply { stepsOf(b.s("tour_id")).forEach { add(it) } }), "Step order updated")
            }
            at == "GET /tts" -> ok(obj("audio" to Base64.getEncoder().encodeToString(speak(q["text"].orEmpty()))))
            else -> Reply(404, null, "No route for $at".toByteArray(), "text/plain")
        }
    }

    // ---------------- auth ----------------

    private fun login(b: JsonObject): Reply {
        val user = userByEmail(b.s("email_id"))
        if (user == null || user.s("password") != b.s("password")) return fail(401, 1001, "Invalid email or password")
        if (user.get("dual_auth").asBoolean) return sendOtp(user, hex(16), "A verification code was sent to ${user.s("userEmail")}")
        return ok(obj("user" to userView(user)), "Login successful")
    }

    private fun sendOtp(user: JsonObject, token: String, message: String): Reply {
        otps[token] = user.s("userId") to (100000 + random.nextInt(900000)).toString()
        return Reply(200, obj("error" to false, "code" to 1015, "message" to listOf(message), "data" to obj("token" to token)))
    }

    private fun verifyOtp(b: JsonObject): Reply {
        val pending = otps[b.s("token")] ?: return fail(401, 1016, "Verification expired, sign in again")
        if (pending.second != b.s("otp")) return fail(400, 1017, "Invalid verification code")
        otps.remove(b.s("token"))
        return ok(obj("user" to userView(table("users").first { it.s("userId") == pending.first }.asJsonObject)), "Login successful")
    }

    private fun resendOtp(b: JsonObject): Reply {
        val pending = otps[b.s("token")] ?: return fail(401, 1016, "Verification expired, sign in again")
        return sendOtp(table("users").first { it.s("userId") == pending.first }.asJsonObject, b.s("token"), "A new verification code was sent")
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

    private fun find(name: String, key: String, b: JsonObject) =
        table(name).firstOrNull { it.s(key) == b.s(key) && b.s(key).isNotEmpty() }?.asJsonObject

    /** A new record: the request's fields over the defaults, under a fresh id. */
    private fun insert(name: String, key: String, b: JsonObject, vararg defaults: Pair<String, String>): JsonObject {
        val rec = JsonObject()
        defaults.forEach { rec.addProperty(it.first, it.second) }
        update(rec, b)
        if (key == "tour_id") rec.addProperty(key, nextId++) else rec.addProperty(key, (nextId++).toString())
        table(name).add(rec)
        return rec
    }

    private fun update(rec: JsonObject, b: JsonObject): JsonObject {
        b.entrySet().filter { !it.value.isJsonNull }.forEach { rec.add(it.key, it.value.deepCopy()) }
        return rec
    }

    private fun deleteTour(tour: JsonElement) {
        table("steps").filter { it.s("tour_id") == tour.s("tour_id") }.forEach { table("steps").remove(it) }
        table("tours").remove(tour)
    }

    private fun stepsOf(tourId: String) =
        table("steps").filter { it.s("tour_id") == tourId }.map { it.asJsonObject }.sortedBy { it.s("step_order").toIntOrNull() ?: 0 }

    private fun categoryView(c: JsonElement): JsonObject {
        val view = c.asJsonObject.deepCopy()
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
    private fun tourView(t: JsonObject, withSteps: Boolean): JsonObject {
        val view = JsonObject()
        TOUR_FIELDS.forEach { view.addProperty(it, "") }
        update(view, t)
        val steps = stepsOf(t.s("tour_id"))
        view.addProperty("step_count", steps.size.toString())
        view.addProperty("category_title", table("categories").firstOrNull { it.s("category_id") == t.s("category_id") }?.s("category_title").orEmpty())
        view.addProperty("app_name", table("applications").firstOrNull { it.s("application_id") == t.s("application_id") }?.s("title").orEmpty())
        view.add("steps", JsonArray().apply { if (withSteps) steps.forEach { add(it) } })
        view.add("media_files", JsonArray())
        return view
    }

    private fun page(items: List<JsonElement>, q: Map<String, String>): JsonArray {
        val offset = q["offset"]?.toIntOrNull() ?: 0
        val limit = q["limit"]?.toIntOrNull() ?: items.size
        return JsonArray().apply { items.drop(offset).take(limit).forEach { add(it) } }
    }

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
