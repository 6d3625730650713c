/*
 * Drives the category, download and CDN-signature repositories against the backend from
 * BackendRule and checks how the session's tokens behave. An expired access token should be
 * refreshed once, written back to AppSessionManager, and the request retried. A refused refresh
 * should surface as an expired session, and a token cleared from restService should be taken back
 * from the saved session. Error bodies that are not JSON should still reach the caller. Two tests
 * point IpSdkServices.HOST_PROPERTY at a local HttpServer proxy so they can hold or replace the
 * backend's answers. Every repository answers through callbacks, so results are collected into
 * variables and read through awaitMain.
 */
package org.zenvenix.creator.network

import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.CategoryListCallback
import GarroNia.OPEN_BRACE.IpSdkServices
import com.sun.net.httpserver.HttpServer
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.zenvenix.creator.BackendRule
import org.zenvenix.creator.awaitMain
import org.zenvenix.creator.feature.categorylist.CategoryListRepository
import org.zenvenix.creator.feature.cdnSignature.CDNSignatureRepository
import org.zenvenix.creator.restapi.model.CategoryData
import org.zenvenix.creator.restapi.model.CategoryRequestData
import org.zenvenix.creator.util.AppSessionManager
import rx.android.schedulers.AndroidSchedulers
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** The session the requests carry: token expiry (1007), reload from the session (1003), CDN signature, broken answers. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    /**
     * A fresh BackendRule per test gives each test its own backend state, signed-in user and token
     * expiry.
     */
    @get:Rule val rule = BackendRule()
    private val context = RuntimeEnvironment.getApplication()
    private val session = AppSessionManager(context)

    /** Asks for the root categories as the category list does; the answer is added to [results]: the titles, "expired" or "error: <message>". */
    private fun requestRootCategories(results: MutableList<String>) {
        // The callback is registered inside apply before fetchCategories is chained, so a listener
        // is in place before the request is sent.
        CategoryListRepository(context).apply {
            setResponseCallback(object : CategoryListCallback {
                // The `!!` on the entry and its title makes a null row throw inside the callback
                // instead of being joined into the text.
                override fun onCategoriesLoaded(categoryDataList: List<CategoryData?>) { results += categoryDataList.joinToString { it!!.category_title!! } }
                override fun onSessionExpired() { results += "expired" }
                override fun onError(message: String?) { results += "error: $message" }
            })
        }.fetchCategories(CategoryRequestData(11, 0, "", 20, 0, "mobile"))
    }

    private fun rootCategories(): String {
        val results = mutableListOf<String>()
        requestRootCategories(results)
        // Only the first answer counts, and awaitMain keeps waiting while the list is still empty
        // and firstOrNull gives null.
        return awaitMain { results.firstOrNull() }
    }

    @Test
    fun anExpiredTokenIsRefreshedStoredAndTheRequestRetried() {
        // before keeps the signed-in tokens so the test can show that both the access and the
        // refresh token were replaced.
        val before = rule.signIn()
        rule.backend.expireAccessTokens()
        assertEquals("Getting started, Settings", rootCategories())
        assertNotEquals(before.accesstoken, session.user.accesstoken)
        assertNotEquals(before.refreshtoken, session.user.refreshtoken)
        // The stored token must also be accepted by the backend, not merely differ from the old
        // string.
        assertTrue(rule.backend.isSignedIn(session.user.accesstoken))
    }

    @Test
    fun requestsThatOverlapARefreshShareIt() {
        // A proxy in front of the backend holds the refresh until the second request has been refused.
        val refreshHeld = CountDownLatch(1)
        // refreshHeld opens when the proxy receives the refresh call, and secondRefused opens once
        // another request comes back 401 after that. That second latch releases the held refresh.
        val secondRefused = CountDownLatch(1)
        // Counts refresh calls seen by the proxy; the test expects exactly one.
        val refreshes = AtomicInteger()
        val upstream = OkHttpClient()
        // Port 0 lets the system choose a free loopback port, which is read back later from
        // proxy.address.
        val proxy = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // A cached pool lets the held refresh block one thread while the second request is
            // served on another. With no executor, HttpServer handles exchanges one at a time on
            // its own thread, and the latch would only time out.
            executor = Executors.newCachedThreadPool()
            // A refresh call is counted and then blocked for up to 10 seconds until the other
            // request has been refused.
            createContext("/") { exchange ->
                if (exchange.requestURI.path.endsWith("/refresh-token")) { refreshes.incrementAndGet(); refreshHeld.countDown(); secondRefused.await(10, TimeUnit.SECONDS) }
                val raw = exchange.requestBody.readBytes()
                // GET is forwarded with no body because OkHttp rejects a request body on GET;
                // other methods pass the raw bytes on.
                val request = Request.Builder().url(rule.backend.url + exchange.requestURI).method(exchange.requestMethod, if (exchange.requestMethod == "GET") null else raw.toRequestBody())
                // Only these three headers are copied, so the tokens the app sends in AccessToken
                // and RefreshToken reach the backend unchanged.
                listOf("AccessToken", "RefreshToken", "Content-Type").forEach { name -> exchange.requestHeaders.getFirst(name)?.let { request.header(name, it) } }
                upstream.newCall(request.build()).execute().use { response ->
                    val bytes = response.body!!.bytes()
                    // A 401 that arrives after the refresh has started can only be the second
                    // request, refused with the old token, so it releases the refresh.
                    if (response.code == 401 && refreshHeld.count == 0L) secondRefused.countDown()
                    // The body was read in full above, so its exact byte count is sent as the
                    // length.
                    exchange.sendResponseHeaders(response.code, bytes.size.toLong())
                    exchange.responseBody.use { it.write(bytes) }
                }
            }
            start()
        }
        System.setProperty(IpSdkServices.HOST_PROPERTY, "http://127.0.0.1:${proxy.address.port}")
        rule.signIn()
        rule.backend.expireAccessTokens()
        val results = mutableListOf<String>()
        requestRootCategories(results)
        // The second request is sent only once the first one's refresh is in flight and held, so
        // the two overlap.
        assertTrue(refreshHeld.await(10, TimeUnit.SECONDS))
        requestRootCategories(results)
        // Both callbacks must deliver the titles, in whichever order they finish.
        assertEquals(listOf("Getting started, Settings", "Getting started, Settings"), awaitMain { results.takeIf { it.size == 2 } })
        // One refresh for two refused requests shows that the second waited for the first one's
        // refresh instead of starting its own.
        assertEquals(1, refreshes.get())
        assertTrue(rule.backend.isSignedIn(session.user.accesstoken))
        proxy.stop(0)
    }

    @Test
    fun aRefusedRefreshEndsTheSession() {
        rule.signIn()
        // Replacing the saved refresh token with one the backend does not know makes the refresh
        // after expiry fail.
        session.saveUser(session.user.apply { refreshtoken = "rt-unknown" })
        rule.backend.expireAccessTokens()
        assertEquals("expired", rootCategories())
    }

    @Test
    fun code1003TakesTheTokensFromTheSession() {
        rule.signIn()
        // Clearing the token held by restService leaves only the copy in the saved session, so a
        // successful answer shows it was read back from there.
        ApiRepository.restService.clearAccessToken()
        assertEquals("Getting started, Settings", rootCategories())
    }

    @Test
    fun anErrorBodyThatIsNotJsonEndsInOnError() {
        rule.signIn()
        // With gatewayDown the backend answers with an error body; only the "error: " prefix is
        // checked, not the message.
        rule.backend.gatewayDown = true
        assertTrue(rootCategories().startsWith("error: "))
    }

    @Test
    fun a401PageThatIsNotJsonReachesTheCallerWithItsStatus() {
        // a proxy in front of the API asks for its own login with an HTML page
        val proxy = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // Every path answers 401 with an HTML page; a length of 0 in sendResponseHeaders sends
            // the body chunked, whatever its size.
            createContext("/") { it.sendResponseHeaders(401, 0); it.responseBody.use { out -> out.write("<html>Log in</html>".toByteArray()) } }
            start()
        }
        System.setProperty(IpSdkServices.HOST_PROPERTY, "http://127.0.0.1:${proxy.address.port}")
        var error: Throwable? = null
        // The error is delivered on the main thread so that awaitMain can see it.
        ApiRepository.getInstance(context).downloadFile("/files/1")!!.observeOn(AndroidSchedulers.mainThread()).subscribe({}, { error = it })
        // The message must name the HTTP status rather than a failure to parse the page.
        assertEquals("Download failed with HTTP 401", awaitMain { error }.message)
        proxy.stop(0)
    }

    @Test
    fun theCdnSignatureIsStoredOnTheSessionUser() {
        rule.signIn()
        CDNSignatureRepository(context).requestCdnSignature("7")
        // The signature is read from the session's user, which shows it was stored there and not
        // only returned; "7" is the id passed to the request.
        assertTrue(awaitMain { session.user.cdnSignature }.startsWith("?sig="))
    }
}
