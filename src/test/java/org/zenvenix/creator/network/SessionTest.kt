package org.zenvenix.creator.network

import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.CategoryListCallback
import GarroNia.OPEN_BRACE.IpSdkServices
import com.sun.net.httpserver.HttpServer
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

/** The session the requests carry: token expiry (1007), reload from the session (1003), CDN signature, broken answers. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule val rule = BackendRule()
    private val context = RuntimeEnvironment.getApplication()
    private val session = AppSessionManager(context)

    /** The root categories as the category list asks for them: the titles, "expired" or "error: <message>". */
    private fun rootCategories(): String {
        var result: String? = null
        CategoryListRepository(context).apply {
            setResponseCallback(object : CategoryListCallback {
                override fun onCategoriesLoaded(categoryDataList: List<CategoryData?>) { result = categoryDataList.joinToString { it!!.category_title!! } }
                override fun onSessionExpired() { result = "expired" }
                override fun onError(message: String?) { result = "error: $message" }
            })
        }.fetchCategories(CategoryRequestData(11, 0, "", 20, 0, "mobile"))
        return awaitMain { result }
    }

    @Test
    fun anExpiredTokenIsRefreshedStoredAndTheRequestRetried() {
        val before = rule.signIn()
        rule.backend.expireAccessTokens()
        assertEquals("Getting started, Settings", rootCategories())
        assertNotEquals(before.accesstoken, session.user.accesstoken)
        assertNotEquals(before.refreshtoken, session.user.refreshtoken)
        assertTrue(rule.backend.isSignedIn(session.user.accesstoken))
    }

    @Test
    fun aRefusedRefreshEndsTheSession() {
        rule.signIn()
        session.saveUser(session.user.apply { refreshtoken = "rt-unknown" })
        rule.backend.expireAccessTokens()
        assertEquals("expired", rootCategories())
    }

    @Test
    fun code1003TakesTheTokensFromTheSession() {
        rule.signIn()
        ApiRepository.restService.clearAccessToken()
        assertEquals("Getting started, Settings", rootCategories())
    }

    @Test
    fun anErrorBodyThatIsNotJsonEndsInOnError() {
        rule.signIn()
        rule.backend.gatewayDown = true
        assertTrue(rootCategories().startsWith("error: "))
    }

    @Test
    fun a401PageThatIsNotJsonReachesTheCallerWithItsStatus() {
        // a proxy in front of the API asks for its own login with an HTML page
        val proxy = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(401, 0); it.responseBody.use { out -> out.write("<html>Log in</html>".toByteArray()) } }
            start()
        }
        System.setProperty(IpSdkServices.HOST_PROPERTY, "http://127.0.0.1:${proxy.address.port}")
        var error: Throwable? = null
        ApiRepository.getInstance(context).downloadFile("/files/1")!!.observeOn(AndroidSchedulers.mainThread()).subscribe({}, { error = it })
        assertEquals("Download failed with HTTP 401", awaitMain { error }.message)
        proxy.stop(0)
    }

    @Test
    fun theCdnSignatureIsStoredOnTheSessionUser() {
        rule.signIn()
        CDNSignatureRepository(context).requestCdnSignature("7")
        assertTrue(awaitMain { session.user.cdnSignature }.startsWith("?sig="))
    }
}
