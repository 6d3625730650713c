package GarroNia.OPEN_BRACE

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.zenvenix.creator.restapi.model.*
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Single shared Retrofit service. ApiClient hands it the base URL, the OkHttp client and the header
 * interceptor, then calls initialize. Each member below enqueues one call of IpSdkApi.
 */
class IpSdkServices private constructor() {
    private var baseUrl: String = ApiClient.baseUrl
    private var httpClient: OkHttpClient? = null
    private var interceptor: Interceptor? = null
    private lateinit var apiService: IpSdkApi

    fun setBaseUrl(baseUrl: String) {
        this.baseUrl = baseUrl
    }

    fun setHttpClient(httpClient: OkHttpClient?) {
        this.httpClient = httpClient
    }

    fun setInterceptor(interceptor: Interceptor?) {
        this.interceptor = interceptor
    }

    /**
     * Builds Retrofit on the given client. When the host setting is set, every request, whatever
     * host it names, is sent to that host instead, keeping its path and query.
     */
    fun initialize() {
        var builder = httpClient?.newBuilder() ?: OkHttpClient.Builder().apply { interceptor?.let { addInterceptor(it) } }
        System.getProperty(HOST_PROPERTY)?.takeIf { it.isNotEmpty() }?.toHttpUrl()?.let { host ->
            builder = builder.addInterceptor { chain ->
                val url = chain.request().url.newBuilder().scheme(host.scheme).host(host.host).port(host.port).build()
                chain.proceed(chain.request().newBuilder().url(url).build())
            }
        }
        apiService = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(builder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(IpSdkApi::class.java)
    }

    fun getApiService(): IpSdkApi = apiService

    fun login(body: LogInBody?, callback: Callback<LogInResponse>) = apiService.login(body).enqueue(callback)
    fun loginDirect(body: LogInBody?, callback: Callback<LogInResponse>) = apiService.login(body).enqueue(callback)
    fun ssoLogin(body: SSOLoginBody?, callback: Callback<LogInResponse?>) = apiService.ssoLogin(body).enqueue(callback)
    fun verifyLoginOtp(body: LogInOtpVerifyBody?, callback: Callback<LogInResponse>) = apiService.verifyLoginOtp(body).enqueue(callback)
    fun resendLogInOtp(body: LogInResendOtpVerifyBody?, callback: Callback<LogInResponse>) = apiService.resendLogInOtp(body).enqueue(callback)
    fun forgotPassword(email: String?, callback: Callback<ForgotPasswordResponse>) =
            apiService.forgotPassword(mapOf("email_id" to email)).enqueue(callback)
    fun logout(callback: Callback<LogoutResponse>) = apiService.logout().enqueue(callback)
    fun getCdnSignature(organizationId: String?, callback: Callback<CDNSignatureResponse?>) =
            apiService.getCdnSignature(organizationId).enqueue(callback)

    fun getApplications(limit: Int, offset: Int, organizationId: String?, type: String?, callback: Callback<AllApplicationApiResponse?>) =
            apiService.getApplications(limit, offset, organizationId, type).enqueue(callback)

    fun getCategories(applicationId: Int, parentId: Int, isPublish: String?, limit: Int, offset: Int, type: String?,
                      callback: Callback<CategoryListApiResponse?>) =
            apiService.getCategories(applicationId, parentId, isPublish, limit, offset, type).enqueue(callback)

    fun postCategory(body: CategoryPostBody?, callback: Callback<CategoryPostApiResponse>) = apiService.postCategory(body).enqueue(callback)
    fun editCategory(body: EditCategoryBody?, callback: Callback<CategoryPostApiResponse>) = apiService.editCategory(body).enqueue(callback)
    fun deleteCategory(body: DeleteCategoryBody?, callback: Callback<DeleteCategoryApiResponse>) = apiService.deleteCategory(body).enqueue(callback)
    fun publishCategory(body: PublishCategoryBody?, callback: Callback<PublishCategoryApiResponse?>) =
            apiService.publishCategory(body).enqueue(callback)

    fun getTours(body: GuideRequestData?, callback: Callback<TourListApiObject?>) = apiService.getTours(body).enqueue(callback)
    fun fetchTourList(body: GuideRequestData?, callback: Callback<TourListApiObject>) = apiService.fetchTourList(body).enqueue(callback)
    fun searchTours(limit: Int, offset: Int, organizationId: String?, searchText: String?, tourType: String?, callback: Callback<TourListApiObject>) =
            apiService.searchTours(limit, offset, organizationId, searchText, tourType).enqueue(callback)

    fun fetchTour(tourId: String?, callback: Callback<TourApiResponse>) = apiService.fetchTour(tourId).enqueue(callback)
    fun getTourPreview(tourId: String?, callback: Callback<TourApiResponse>) = apiService.getTourPreview(tourId).enqueue(callback)
    fun postTour(body: TourPostBody?, callback: Callback<TourPostApiResponse>) = apiService.postTour(body).enqueue(callback)
    fun editTour(body: TourEditBody?, callback: Callback<TourPostApiResponse>) = apiService.editTour(body).enqueue(callback)
    fun deleteTour(body: TourDeleteBody?, callback: Callback<TourDeleteApiResponse>) = apiService.deleteTour(body).enqueue(callback)
    fun publishTour(body: TourPublishBody?, callback: Callback<TourPublishApiResponse>) = apiService.publishTour(body).enqueue(callback)
    fun unlockTour(body: TourUnlockBody?, callback: Callback<TourUnlockApiResponse>) = apiService.unlockTour(body).enqueue(callback)

    fun postStep(body: StepPostBody?, callback: Callback<StepPostApiResponse>) = apiService.postStep(body).enqueue(callback)
    fun postStepAlternate(body: StepPostBody?, callback: Callback<StepPostApiResponse>) = apiService.postStepAlternate(body).enqueue(callback)
    fun deleteStep(body: StepDeleteBody?, callback: Callback<StepDeleteApiResponse>) = apiService.deleteStep(body).enqueue(callback)
    fun updateStepOrder(body: StepUpdateOrderBody?, callback: Callback<StepUpdateOrderApiResponse>) =
            apiService.updateStepOrder(body).enqueue(callback)

    fun textToSpeech(text: String?, language: String?, callback: Callback<AudioFileApiResponse?>) =
            apiService.textToSpeech(text, language).enqueue(callback)

    fun uploadImage(body: RequestBody?, callback: Callback<ImageResponseData>) = apiService.uploadImage(body).enqueue(callback)
    fun uploadBase64Image(body: Base64ImageRequest?, callback: Callback<ImageResponseData>) = apiService.uploadBase64Image(body).enqueue(callback)
    fun getVideoPathInfo(fileType: String?, mime: String?, organizationId: String?, callback: Callback<VideoPathInfoResponse>) =
            apiService.getVideoPathInfo(fileType, mime, organizationId).enqueue(callback)
    fun uploadVideo(url: String?, body: RequestBody?, callback: Callback<ResponseBody>) = apiService.uploadVideo(url, body).enqueue(callback)
    fun uploadFile(fileId: String?, file: MultipartBody.Part?, callback: Callback<FileUploadResponse>) =
            apiService.uploadFile(fileId, file).enqueue(callback)
    fun downloadFile(url: String?, callback: Callback<ResponseBody>) = apiService.downloadFile(url).enqueue(callback)

    fun registerClient(url: String?, callback: Callback<RegisterClientApiResponse>) = apiService.registerClient(url).enqueue(callback)
    fun getClientSecret(url: String?, body: ClientSecretBody?, callback: Callback<ClientSecretApiResponse?>) =
            apiService.getClientSecret(url, body).enqueue(callback)
    fun pushAnalytics(url: String?, body: InsightAnalyticsPushClientBody?, callback: Callback<PushClientApiResponse>) =
            apiService.pushAnalytics(url, body).enqueue(callback)

    companion object {
        /**
         * The host setting: a base URL such as http://127.0.0.1:8080. When set, every host the code
         * names (ApiClient.baseUrl, the analytics push URLs, Constants.onPremiseBaseUrl) is reached
         * there; unset, the code's own hosts stand.
         */
        const val HOST_PROPERTY = "creator.host"

        private var instance: IpSdkServices? = null

        fun getInstance(): IpSdkServices? {
            if (instance == null) {
                synchronized(IpSdkServices::class.java) {
                    if (instance == null) instance = IpSdkServices()
                }
            }
            return instance
        }
    }
}
