package GarroNia.OPEN_BRACE

import android.content.Context

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject
import org.zenvenix.creator.restapi.model.TokenApiResponse
import org.zenvenix.creator.restapi.model.User
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.creator.util.CommonUtil

import timber.log.Timber

/**
 * Single shared instance, created only through getInstance. All requests carry the headers built
 * from this object's current token fields.
 */
class ApiClient private constructor(context: Context) {
    /*For accessing shared preference*/
    private var sessionManager: AppSessionManager? = null
    /*For image multipart data*/
    private var multipart = false
    /*For retrofit http client*/
    private var httpClient: OkHttpClient? = null
    /*For accesstoken key*/
    var accessToken: String? = null
    /*For refresh token key*/
    private var refreshToken: String? = null
    /*For retrofit Interceptor*/
    private var authInterceptor: Interceptor? = null
    /*For Rest Api call services*/
    var services: IpSdkServices? = null
        private set
    /*For authorization header value*/
    private var authorization: String? = null
    /*SSO token*/
    private var googleToken: String? = null
    /*For content type*/
    private var contentType: String? = null
    /*For upload type*/
    private var uploadType: String? = null

    init {
        initialize(context)
    }

    /**
     * Method to initialize all required method
     *
     * @param context
     */
    private fun initialize(context: Context) {
        appContext = context

        //Initialize the services and interceptor
        services = IpSdkServices.getInstance()
        services?.setBaseUrl(baseUrl)
        // initInterceptor must run before initClient. initClient builds a client only when
        // authInterceptor is set.
        initInterceptor(context)
        initClient(context)
        this.sessionManager = AppSessionManager(context)
        // Passes the client and interceptor to the services after both exist, then lets the
        // services initialize with them.
        services?.setHttpClient(httpClient)
        services?.setInterceptor(authInterceptor)
        services?.initialize()
    }

    /**
     * Method to initialize client
     *
     * @param context
     */
    private fun initClient(context: Context) {
        this.httpClient = OkHttpClient()
        val builder = authInterceptor?.let {
            OkHttpClient.Builder()
                    .addInterceptor(it)
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
        }
        // If authInterceptor is null, the builder is null and httpClient ends up null, replacing
        // the plain client assigned above.
        this.httpClient = builder?.build()
    }

    /**
     * Method to initialize interceptor
     *
     * @param context
     */
    private fun initInterceptor(context: Context) {
        this.authInterceptor = object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                try {

                    val original = chain.request()
                    // A fresh builder is created on every request, so token changes made through
                    // the setters apply to the next call.
                    // The request's own headers stay; the client's are set over them.
                    val headers = original.headers.newBuilder()
                    this@ApiClient.headers.build().forEach { (name, value) -> headers.set(name, value) }
                    val request = original.newBuilder()
                    request.headers(headers.build())
                    val newRequest = request.build()
                    val response = chain.proceed(newRequest)

                    // On 401 only. At most 2048 bytes of the body are peeked, so the original
                    // response stays readable if it is returned unchanged. A body that is not JSON
                    // leaves error null, and the response is returned unchanged.
                    if (response.code == 401) {
                        var error: JSONObject?
                        val peek = response.peekBody(2048)
                        error = try { JSONObject(peek.string()) } catch (e: JSONException) { null }
                        // Codes "1007" and "1003" are handled under one lock, so a request that
                        // overlaps a refresh waits for it and retries with the renewed tokens.
                        if (error != null && error.has("code")) synchronized(this@ApiClient) {

                            // Code "1007", while the session still holds the access token that this
                            // request carried: fetch new tokens synchronously, save them to the
                            // session, then retry once with the new headers. If the refresh fails,
                            // the original 401 response is returned. If the session holds another
                            // token, another request has refreshed it: retry as for "1003".
                            if (error.optString("code") == "1007" && sessionManager?.getUser()?.getAccesstoken() == newRequest.header(accessTokenHeader)) {
                                val sessionManager = this@ApiClient.sessionManager
                                val key = sessionManager?.getUser()?.getRefreshtoken()
                                refreshToken = key
                                // Call the refresh token API
                                val tokenApiResponse = refreshAccessToken()
                                // Verify the success of the API call
                                if (tokenApiResponse != null && !tokenApiResponse.error) {
                                    accessToken = tokenApiResponse.data?.accesstoken
                                    refreshToken = tokenApiResponse.data?.refreshtoken
                                    val mSession = this@ApiClient.sessionManager
                                    val user = mSession?.getUser()
                                    user?.setAccesstoken(accessToken.toString())
                                    user?.setRefreshtoken(refreshToken.toString())
                                    mSession?.saveUser(user)
                                    // These calls overwrite the values this builder already held
                                    // from before the refresh.
                                    if (accessToken != null) {
                                        headers.set(accessTokenHeader, accessToken!!)
                                    }
                                    if (refreshToken != null && jsonEnabled) {
                                        headers.set(refreshTokenHeader, refreshToken!!)
                                    }
                                    val requestBuilder = newRequest.newBuilder()
                                    requestBuilder.headers(headers.build())
                                    response.close()
                                    return chain.proceed(requestBuilder.build())
                                }
                            } else if (error.optString("code") == "1007" || error.optString("code") == "1003") {
                                val sessionManager = this@ApiClient.sessionManager
                                val user: User? = sessionManager?.getUser()
                                if (user != null) {
                                    accessToken = user.getAccesstoken()
                                    refreshToken = user.getRefreshtoken()
                                    if (accessToken != null) {
                                        headers.set(accessTokenHeader, accessToken!!)
                                    }
                                    if (refreshToken != null && jsonEnabled) {
                                        headers.set(refreshTokenHeader, refreshToken!!)
                                    }
                                    val requestBuilder = newRequest.newBuilder()
                                    requestBuilder.headers(headers.build())
                                    response.close()
                                    return chain.proceed(requestBuilder.build())
                                }
                            }
                        }
                    }

                    return response
                } catch (ex: Throwable) {
                    Timber.e("Exception caught in DefaultInterceptor intercept ==>> %s ", ex.message)
                    throw ex as? IOException ?: IOException(ex)
                }

            }
        }
    }

    // -----------------------------
    // Headers
    // -----------------------------
    /**
     * Method to get @headers
     *
     */
    private val headers: Headers.Builder
        get() {
            // Later calls to set replace earlier values for the same name. Multipart therefore
            // overrides the JSON content type.
            val headers = Headers.Builder()
            headers.set(appKeyHeader, 	appKey)

            if(jsonEnabled){
                headers.set(contentTypeHeader,jsonMimeType)
                headers.set(acceptHeader,jsonMimeTypeAlt)
            }

            if (multipart) {
                headers.set(contentTypeHeader, multipartMimeType)
            }
            // The block upload's type and content type (x-ms-blob-type: BlockBlob, video/mp4).
            uploadType?.let { headers.set(blobTypeHeader, it) }
            contentType?.let { headers.set(contentTypeHeader, it) }
            if (accessToken != null) {
                headers.set(accessTokenHeader, accessToken!!)
            }
            if (googleToken != null) {
                headers.set(ssoTokenHeader, googleToken!!)
            }
            // The refresh token is only sent while jsonEnabled is true.
            if (refreshToken != null && jsonEnabled) {
                headers.set(refreshTokenHeader, refreshToken!!)
            }
            if (authorization != null) {
                headers.set(authorizationHeader, authorization!!)
            }
            return headers
        }

    /**
     * Method to set @googleToken
     *
     * @param ssoToken
     */
    fun setGoogleToken(ssoToken: String?) {
        this.googleToken = ssoToken
    }

    /**
     * Method to clear @googleToken
     *
     */
    fun clearGoogleToken() {
        this.googleToken = null
    }

    /**
     * Method to set @refreshToken
     *
     * @param refreshToken
     */
    fun setRefreshToken(refreshToken: String?) {
        this.refreshToken = refreshToken
    }

    /**
     * Method to set @accessToken, sent with every request from now on
     *
     * @param accessToken
     */
    fun registerAccessToken(accessToken: String?) {
        this.accessToken = accessToken
    }

    /**
     * Method to delete @accessToken
     *
     */
    fun clearAccessToken() {
        accessToken = null
    }

    /**
     * Method to enable @multipart
     *
     */
    fun enableMultipart() {
        multipart = true
    }

    /**
     * Method to disable @multipart
     *
     */
    fun disableMultipart() {
        multipart = false
    }

    /**
     * Method to set @authorization
     *
     * @param jwtToken
     */
    fun setAuthorization(jwtToken: String?) {
        authorization = jwtToken
    }

    /**
     * Method to clear @authorization
     *
     */
    fun clearAuthorization() {
        authorization = null
    }

    /**
     * Method to clear @contentType
     *
     */
    fun clearContentType() {
        // Clears contentType; uploadType is left as it is.
        this.contentType = null
    }


    /**
     * Method to reset @contentType
     *
     */
    fun resetContentType() {
        this.contentType = null
    }

    /**
     * Method to set mp4Content @contentType
     *
     */
    fun setVideoContentType() {
        this.contentType = mp4MimeType
    }

    fun setAnyContentType() {
        this.contentType = anyMimeType
    }

    /**
     * Method to clear @uploadType
     *
     */
    fun clearUploadType() {
        // Clears uploadType; contentType is left as it is.
        this.uploadType = null
    }

    /**
     * Method to set @uploadType
     *
     */
    fun setBlockBlobUploadType() {
        this.uploadType = blockBlobType
    }

    /**
     * method to refresh access token
     */
    fun refreshAccessToken(): TokenApiResponse? {
        // Blocking network call, so it must not run on the main thread. Returns null on
        // IOException or when the response has no body. Other exceptions, such as from the !!
        // calls, propagate to the caller.
        try {
            var responseBodyServices = IpSdkServices.getInstance()
            val post = responseBodyServices!!.getApiService().refreshToken()
            val response = post!!.execute()
            return response.body()

        } catch (e: IOException) {
            if (CommonUtil.debugLogging)
                Timber.e("Exception caught in refreshToken %s", e.message)
        }
        return null
    }

    companion object {
        /*For init single instance*/
        private var instance: ApiClient? = null
        private var appContext: Context? = null
        /**
         * Global switch shared by every request. It controls the JSON Content-Type and Accept
         * headers and whether the refresh token is sent.
         */
        var jsonEnabled=true
        private val contentTypeHeader = "Content-Type"
        private val acceptHeader = "Accept"
        private val userAgentHeader = "User-Agent"
        private val versionNumberHeader = "X-Version-Number"
        private val buildNumberHeader = "X-Build-Number"
        private val authTokenHeader = "X-Auth-Token"
        private val jsonMimeType = "application/json"
        private val jsonMimeTypeAlt = "application/json"
        private val clientName = "Acme-Android"
        private val appKeyHeader		=	"AppKey"
        private val userKeyHeader = "UserKey"
        private val refreshTokenHeader = "RefreshToken"
        private val authorizationHeader = "Authorization"
        private val accessTokenHeader	= 	"AccessToken"
        private val googleTokenHeader = "GoogleToken"
        private val multipartMimeType = "multipart/form-data"
        /*For blob type header*/
        private val blobTypeHeader = "x-ms-blob-type"

        /*For set content type*/
        private val blockBlobType = "BlockBlob"
        private val mp4MimeType = "video/mp4"
        private val anyMimeType = "*/*"
        private val ssoTokenHeader	=	"EdcastToken"

        const val baseUrl		=	"https://api-v3.acme.example/"
        const val appKey 		= "YOUR_APP_KEY"
        const val analyticsUrl	= "https://v3-analytics.acme.example/"
        const val cloudProvider = "azure"

        // -----------------------------
        // Instance
        // -----------------------------
        fun getInstance(context: Context): ApiClient? {
            // appContext is replaced on every call, but the instance is built only once, with the
            // first context passed.
            appContext = context
            if (instance == null) {
                // Locks on the IpSdkServices class rather than ApiClient. Any other code
                // synchronizing on that class shares this lock.
                synchronized(IpSdkServices::class.java) {
                    if (instance == null) {
                        instance = ApiClient(context)
                    }
                }
            }
            return instance
        }

    }

}
