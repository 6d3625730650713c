/*
 * Retrofit turns each annotated method into an HTTP request. Calling a method builds a Call that
 * runs only when executed or enqueued, and each Call runs once. Relative paths are joined to the
 * base URL, @Path values are URL-encoded into the path, @Query values are appended, and @Body
 * objects are serialized by the configured converter. Methods typed Call<ResponseBody> return the
 * raw body without conversion.
 */
package GarroNia.OPEN_BRACE

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.zenvenix.creator.restapi.model.*
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * The REST API behind IpSdkServices, relative to ApiClient.baseUrl. Calls that take a full URL
 * (uploads, downloads, analytics) use @Url.
 */
interface IpSdkApi {
    /**
     * Login, SSO login and OTP verification and resend all reply with LogInResponse; only the SSO
     * variant declares it nullable.
     */
    @POST("auth/login")
    fun login(@Body body: LogInBody?): Call<LogInResponse>

    @POST("auth/sso-login")
    fun ssoLogin(@Body body: SSOLoginBody?): Call<LogInResponse?>

    @POST("auth/verify-otp")
    fun verifyLoginOtp(@Body body: LogInOtpVerifyBody?): Call<LogInResponse>

    @POST("auth/resend-otp")
    fun resendLogInOtp(@Body body: LogInResendOtpVerifyBody?): Call<LogInResponse>

    /**
     * The body is a plain map, so its keys are whatever the caller puts in.
     */
    @POST("auth/forgot-password")
    fun forgotPassword(@Body body: Map<String, String?>): Call<ForgotPasswordResponse>

    /**
     * Neither call takes parameters; both send a POST with an empty body.
     */
    @POST("auth/refresh-token")
    fun refreshToken(): Call<TokenApiResponse>

    @POST("auth/logout")
    fun logout(): Call<LogoutResponse>

    /**
     * The id is URL-encoded into the path; for example, "org 1" becomes
     * organizations/org%201/cdn-signature.
     */
    @GET("organizations/{organizationId}/cdn-signature")
    fun getCdnSignature(@Path("organizationId") organizationId: String?): Call<CDNSignatureResponse?>

    /**
     * Paged by limit and offset. A null organization_id or type is left out of the query, while
     * the Int values are always sent.
     */
    @GET("applications")
    fun getApplications(@Query("limit") limit: Int, @Query("offset") offset: Int, @Query("organization_id") organizationId: String?,
                        @Query("type") type: String?): Call<AllApplicationApiResponse?>

    /**
     * Both ids are plain Ints and are always sent; is_publish and type are dropped when null.
     */
    @GET("categories")
    fun getCategories(@Query("application_id") applicationId: Int, @Query("parent_id") parentId: Int, @Query("is_publish") isPublish: String?,
                      @Query("limit") limit: Int, @Query("offset") offset: Int, @Query("type") type: String?): Call<CategoryListApiResponse?>

    @POST("categories")
    fun postCategory(@Body body: CategoryPostBody?): Call<CategoryPostApiResponse>

    @POST("categories/edit")
    fun editCategory(@Body body: EditCategoryBody?): Call<CategoryPostApiResponse>

    @POST("categories/delete")
    fun deleteCategory(@Body body: DeleteCategoryBody?): Call<DeleteCategoryApiResponse>

    @POST("categories/publish")
    fun publishCategory(@Body body: PublishCategoryBody?): Call<PublishCategoryApiResponse?>

    /**
     * Same endpoint and body as fetchTourList; only the declared nullability of the reply differs.
     */
    @POST("tours/list")
    fun getTours(@Body body: GuideRequestData?): Call<TourListApiObject?>

    @POST("tours/list")
    fun fetchTourList(@Body body: GuideRequestData?): Call<TourListApiObject>

    /**
     * search_text is URL-encoded as a query value; for example, "new user" is sent as new%20user.
     */
    @GET("tours/search")
    fun searchTours(@Query("limit") limit: Int, @Query("offset") offset: Int, @Query("organization_id") organizationId: String?,
                    @Query("search_text") searchText: String?, @Query("tour_type") tourType: String?): Call<TourListApiObject>

    /**
     * fetchTour and getTourPreview share the reply type and differ only in their path.
     */
    @GET("tours/{tourId}")
    fun fetchTour(@Path("tourId") tourId: String?): Call<TourApiResponse>

    @GET("tours/{tourId}/preview")
    fun getTourPreview(@Path("tourId") tourId: String?): Call<TourApiResponse>

    @POST("tours")
    fun postTour(@Body body: TourPostBody?): Call<TourPostApiResponse>

    @POST("tours/edit")
    fun editTour(@Body body: TourEditBody?): Call<TourPostApiResponse>

    @POST("tours/delete")
    fun deleteTour(@Body body: TourDeleteBody?): Call<TourDeleteApiResponse>

    @POST("tours/publish")
    fun publishTour(@Body body: TourPublishBody?): Call<TourPublishApiResponse>

    @POST("tours/unlock")
    fun unlockTour(@Body body: TourUnlockBody?): Call<TourUnlockApiResponse>

    @POST("steps")
    fun postStep(@Body body: StepPostBody?): Call<StepPostApiResponse>

    /**
     * Same body and reply as postStep, but sent to steps/update.
     */
    @POST("steps/update")
    fun postStepAlternate(@Body body: StepPostBody?): Call<StepPostApiResponse>

    @POST("steps/delete")
    fun deleteStep(@Body body: StepDeleteBody?): Call<StepDeleteApiResponse>

    @POST("steps/order")
    fun updateStepOrder(@Body body: StepUpdateOrderBody?): Call<StepUpdateOrderApiResponse>

    /**
     * A GET with the text in the query, so long text makes a long URL.
     */
    @GET("tts")
    fun textToSpeech(@Query("text") text: String?, @Query("language") language: String?): Call<AudioFileApiResponse?>

    /**
     * A raw RequestBody: the caller sets the content type and bytes, and no converter is involved.
     */
    @POST("images")
    fun uploadImage(@Body body: RequestBody?): Call<ImageResponseData>

    @POST("images/base64")
    fun uploadBase64Image(@Body body: Base64ImageRequest?): Call<ImageResponseData>

    @GET("upload-info")
    fun getVideoPathInfo(@Query("file_type") fileType: String?, @Query("mime") mime: String?,
                         @Query("organization_id") organizationId: String?): Call<VideoPathInfoResponse>

    @PUT
    fun uploadVideo(@Url url: String?, @Body body: RequestBody?): Call<ResponseBody>

    @Multipart
    @POST("files/{fileId}")
    fun uploadFile(@Path("fileId") fileId: String?, @Part file: MultipartBody.Part?): Call<FileUploadResponse>

    /**
     * The whole URL comes from the caller, and the base URL is not used.
     */
    @GET
    fun downloadFile(@Url url: String?): Call<ResponseBody>

    /**
     * Both take full URLs; registerClient sends no body.
     */
    @POST
    fun registerClient(@Url url: String?): Call<RegisterClientApiResponse>

    @POST
    fun getClientSecret(@Url url: String?, @Body body: ClientSecretBody?): Call<ClientSecretApiResponse?>

    /**
     * The body goes out as serialized, so its signature must already match the payload.
     */
    @POST
    fun pushAnalytics(@Url url: String?, @Body body: InsightAnalyticsPushClientBody?): Call<PushClientApiResponse>
}
