/*
 * Turns each REST operation into an RxJava 1 Single that does nothing until it is subscribed, and
 * then enqueues a Retrofit call on a single shared service object. Each public method hands an
 * OnSubscribe object to Single.create. When the Single is subscribed, that object enqueues its
 * call, and a Retrofit Callback passes the outcome to the SingleSubscriber as onSuccess or
 * onError. The repository's init stores the service and client in companion fields, and the nested
 * OnSubscribe classes read those fields directly, so getInstance must run before any of their
 * Singles is subscribed. For most calls a non-2xx reply with a JSON error body is still delivered
 * through onSuccess, mapped onto the response type, while an unreadable body becomes onError.
 */
package GarroNia.OPEN_BRACE

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import java.io.IOException
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import org.zenvenix.creator.restapi.model.*
import org.zenvenix.creator.util.CommonUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import rx.Single
import rx.SingleSubscriber
import timber.log.Timber

/**
 * The constructor is private, so getInstance is the only way to create the repository, and
 * creating it is what fills the companion's lateinit fields.
 */
class ApiRepository private constructor(val context: Context) {

    companion object {
        /**
         * This field is set only by init. If a shown OnSubscribe is subscribed before any instance
         * exists, reading it throws UninitializedPropertyAccessException.
         */
        private lateinit var services: IpSdkServices
        lateinit var restService: ApiClient
        lateinit var instance: ApiRepository
        /* The service every OnSubscribe enqueues its call on */
        val mIPSDKServices: IpSdkServices
            get() = services

        /**
         * The first call builds the instance from the given context. Every later call returns that
         * same instance and ignores its context argument.
         */
        @JvmStatic
        fun getInstance(context: Context): ApiRepository {
            // The isInitialized check runs before the lock is taken, and no second check is made
            // inside the lock.
            if (!::instance.isInitialized) {
                synchronized(ApiRepository::class.java) {
                    instance = ApiRepository(context)
                }
            }
            return instance
        }
    }

    /**
     * The !! operators throw NullPointerException if ApiClient.getInstance or its services is
     * null, so in that case no instance is stored. Each construction overwrites both companion
     * fields.
     */
    init {
        restService = ApiClient.getInstance(context)!!
        services = restService.services!!
    }

    /**
     * Reads the whole error body as a string and returns the first entry of its "message" array.
     * For example, {"message":["Bad token","x"]} gives "Bad token". An IOException or
     * JSONException is logged only when CommonUtil.debugLogging is set, and the method then
     * returns null.
     */
    internal fun getMessageFromResponse(responseBody: ResponseBody?): String? {
        var json: String?
        var message: String? = null

        try {
            json = responseBody!!.string()
            json = JSONObject(json).optJSONArray("message").getString(0)
            message = json
        } catch (e: IOException) {
            if (CommonUtil.debugLogging)
                Timber.e("Exception caught in getMessageFromResponse %s", e.message)
        } catch (e: JSONException) {
            if (CommonUtil.debugLogging)
                Timber.e("Exception caught in getMessageFromResponse %s", e.message)
        }

        return message
    }

    /**
     * Parses the entire body as one JSON object. A body such as {"status":0} becomes a JSONObject,
     * while a JSON array or plain text fails to parse and returns null, logged the same way as in
     * getMessageFromResponse.
     */
    internal fun getResponse(responseBody: ResponseBody?): JSONObject? {
        var json: String?
        var responseObject: JSONObject? = null

        try {
            json = responseBody!!.string()
            responseObject = JSONObject(json)
        } catch (e: IOException) {
            if (CommonUtil.debugLogging)
                Timber.e("Exception caught in getResponse %s", e.message)
        } catch (e: JSONException) {
            if (CommonUtil.debugLogging)
                Timber.e("Exception caught in getResponse %s", e.message)
        }

        return responseObject
    }

    private fun noop() {}

    /**
     * Like every method below, this only builds a Single, and no request is sent until it is
     * subscribed. Each new subscription runs the OnSubscribe again, so subscribing twice sends the
     * request twice.
     */
    fun login(logInBody: LogInBody?): Single<LogInResponse>? {
        return Single.create(LogInSingle(this, logInBody))
    }

    fun logout(): Single<LogoutResponse>? {
        return Single.create(LogoutSingle(this))
    }

    fun ssoLogin(ssoLoginBody: SSOLoginBody?, token: String?): Single<LogInResponse>? {
        return Single.create(SsoLoginOnSubscribe(this, token, ssoLoginBody))
    }

    fun getCdnSignature(organizationId: String?): Single<CDNSignatureResponse>? {
        return Single.create(CdnSignatureOnSubscribe(this, organizationId))
    }

    fun forgotPassword(email: String?): Single<ForgotPasswordResponse>? {
        return Single.create(ForgotPasswordSingle(this, email))
    }

    fun verifyLoginOtp(loginOtpVerifyBody: LogInOtpVerifyBody?): Single<LogInResponse>? {
        return Single.create(LoginOtpVerifySingle(this, loginOtpVerifyBody))
    }

    fun resendLoginOtp(logInResendOtpVerifyBody: LogInResendOtpVerifyBody?): Single<LogInResponse>? {
        return Single.create(LogInResendOtpCall<Any>(this, logInResendOtpVerifyBody))
    }

    /**
     * Unlike login, this OnSubscribe receives no repository reference.
     */
    fun loginDirect(logInBody: LogInBody?): Single<LogInResponse>? {
        return Single.create(LoginDirectSingle(logInBody))
    }

    fun getCategories(requestData: CategoryRequestData?): Single<CategoryListApiResponse>? {
        return Single.create(CategoryListOnSubscribe(this, requestData))
    }

    fun getApplications(requestData: ApplicationRequestData?): Single<AllApplicationApiResponse>? {
        return Single.create(ApplicationListOnSubscribe(this, requestData))
    }

    fun getTours(guideRequestData: GuideRequestData?): Single<TourListApiObject>? {
        return Single.create(TourListOnSubscribe(this, guideRequestData))
    }

    fun getTourGuides(guideRequestData: GuideRequestData?): Single<TourListApiObject>? {
        return Single.create(TourListCall<Any>(this, guideRequestData))
    }

    fun searchTours(limit: Int, offset: Int, organizationId: String?, searchText: String?, tour_type: String?): Single<TourListApiObject>? {
        return Single.create(TourSearchSingle(limit, offset, organizationId, searchText, tour_type))
    }

    fun getTour(tourId: String?): Single<TourApiResponse>? {
        return Single.create(TourFetchCall<Any>(this, tourId))
    }

    fun getTourPreview(tourId: String?): Single<TourApiResponse?>? {
        return Single.create(TourPreviewCall<Any>(this, tourId))
    }

    fun deleteCategory(deleteCategoryBody: DeleteCategoryBody?): Single<DeleteCategoryApiResponse>? {
        return Single.create(DeleteCategorySingle(this, deleteCategoryBody))
    }

    fun publishCategory(publishCategoryBody: PublishCategoryBody?): Single<PublishCategoryApiResponse>? {
        return Single.create(PublishCategoryOnSubscribe(this, publishCategoryBody))
    }

    fun unlockTour(tourUnlockBody: TourUnlockBody?): Single<TourUnlockApiResponse>? {
        return Single.create(UnlockTourOnSubscribe(this, tourUnlockBody))
    }

    fun deleteTour(tourDeleteBody: TourDeleteBody?): Single<TourDeleteApiResponse>? {
        return Single.create(DeleteTourSingle(this, tourDeleteBody))
    }

    fun publishTour(tourPublishBody: TourPublishBody?): Single<TourPublishApiResponse>? {
        return Single.create(PublishTourSingle(this, tourPublishBody))
    }

    fun editTour(tourEditBody: TourEditBody?): Single<TourPostApiResponse>? {
        return Single.create(EditTourSingle(this, tourEditBody))
    }

    fun editCategory(editCategoryBody: EditCategoryBody?): Single<CategoryPostApiResponse>? {
        return Single.create(EditCategorySingle(this, editCategoryBody))
    }

    fun postStepAlternate(stepPostBody: StepPostBody?): Single<StepPostApiResponse>? {
        return Single.create(PostStepAlternateSingle(this, stepPostBody))
    }

    fun postStep(stepPostBody: StepPostBody?): Single<StepPostApiResponse>? {
        return Single.create(StepPostCall<Any>(this, stepPostBody))
    }

    fun postTour(tourPostBody: TourPostBody?): Single<TourPostApiResponse>? {
        return Single.create(TourPostCall<Any>(this, tourPostBody))
    }

    fun postCategory(categoryPostBody: CategoryPostBody?): Single<CategoryPostApiResponse>? {
        return Single.create(PostCategorySingle(this, categoryPostBody))
    }

    fun deleteStep(stepDeleteBody: StepDeleteBody?): Single<StepDeleteApiResponse>? {
        return Single.create(DeleteStepSingle(this, stepDeleteBody))
    }

    fun updateStepOrder(stepUpdateOrderBody: StepUpdateOrderBody?): Single<StepUpdateOrderApiResponse>? {
        return Single.create(UpdateStepOrderSingle(this, stepUpdateOrderBody))
    }

    fun textToSpeech(audioText: String?, language: String?): Single<AudioFileApiResponse>? {
        return Single.create(AudioFileOnSubscribe(this, audioText, language))
    }

    fun uploadImage(requestFile: RequestBody?): Single<ImageResponseData>? {
        return Single.create(UploadImageSingle(this, requestFile))
    }

    fun uploadBase64Image(request: Base64ImageRequest?): Single<ImageResponseData>? {
        return Single.create(UploadBase64ImageSingle(this, request))
    }

    /**
     * downloadVideo below builds its Single from the same DownloadFileSingle class.
     */
    fun downloadFile(urlText: String?): Single<ResponseBody>? {
        return Single.create(DownloadFileSingle(urlText))
    }

    fun registerClient(urlText: String?): Single<RegisterClientApiResponse>? {
        return Single.create(RegisterClientOnSubscribe(urlText))
    }

    fun getClientSecret(urlText: String?, clientSecretBody: ClientSecretBody?): Single<ClientSecretApiResponse?>? {
        return Single.create(ClientSecretOnSubscribe(urlText, clientSecretBody))
    }

    fun pushAnalytics(urlText: String?, insightAnalyticsPushClientBody: InsightAnalyticsPushClientBody?): Single<PushClientApiResponse?>? {
        return Single.create(PushClientOnSubscribe(urlText, insightAnalyticsPushClientBody))
    }

    /**
     * isFinish and baseUri are passed straight to VideoUploadCall, together with the chunk body.
     */
    fun uploadVideoChunk(baseUri: String?, body: RequestBody?, isFinish: Boolean): Single<VideoUploadResponse>? {
        return Single.create(VideoUploadCall<Any>(this, isFinish, baseUri, body))
    }

    fun downloadVideo(videoUrl: String?): Single<ResponseBody>? {
        return Single.create(DownloadFileSingle(videoUrl))
    }

    fun getVideoPathInfo(fileType: String?, mime: String?, organizationID: String?): Single<VideoPathInfoResponse>? {
        return Single.create(VideoPathInfoSingle(this, fileType, mime, organizationID))
    }

    fun uploadFile(fileId: String?, file: MultipartBody.Part?): Single<FileUploadResponse>? {
        return Single.create(UploadFileSingle(this, fileId, file))
    }

    /**
     * Passes itself to the callback so that the callback can reach the repository's error-body
     * parsers through the repository field.
     */
    private class AudioFileOnSubscribe(val repository: ApiRepository, private val tts_text: String?, private val language: String?) : Single.OnSubscribe<AudioFileApiResponse> {
        override fun call(subscriber: SingleSubscriber<in AudioFileApiResponse>) {
            // Enqueues the text-to-speech call on the shared companion service rather than on a
            // service of its own.
            services.textToSpeech(tts_text, language, AudioFileResponseCallback(this, subscriber))
        }

    }

    /**
     * A 2xx reply delivers its body, which may be null. A non-2xx reply whose error body parses as
     * a JSON object is mapped onto AudioFileApiResponse and also delivered through onSuccess, so a
     * subscriber has to inspect the object itself to tell an error from a success.
     */
    private class AudioFileResponseCallback(private val audioFile: AudioFileOnSubscribe, private val subscriber: SingleSubscriber<in AudioFileApiResponse>) : Callback<AudioFileApiResponse?> {
        override fun onResponse(call: Call<AudioFileApiResponse?>, response: Response<AudioFileApiResponse?>) {
            if (response.isSuccessful) {
                val audioResponse = response.body()
                // handle success case here
                subscriber.onSuccess(audioResponse)
            } else {
                // This is a Kotlin assert, so it is checked only when JVM assertions are enabled;
                // otherwise execution continues even with a null error body.
                assert(response.errorBody() != null)

                val dataObject = audioFile.repository.getResponse(response.errorBody())

                if (dataObject != null) {
                    val gson: Gson = Gson()

                    // Gson fills AudioFileApiResponse fields whose names match the JSON keys and
                    // leaves the others at their defaults, so an error body such as
                    // {"message":["x"]} produces an object with only its matching fields set.
                    val audioResponse: AudioFileApiResponse? = gson.fromJson(dataObject.toString(), AudioFileApiResponse::class.java)
                    subscriber.onSuccess(audioResponse)
                } else {
                    // This runs only when getResponse returned null. getMessageFromResponse can
                    // also return null, which gives a Throwable with a null message.
                    subscriber.onError(Throwable(audioFile.repository.getMessageFromResponse(response.errorBody())))
                }
            }
        }

        /**
         * Called for transport-level failures such as no connection or a timeout, where no HTTP
         * response exists.
         */
        override fun onFailure(call: Call<AudioFileApiResponse?>, t: Throwable) {
            subscriber.onError(t)
        }

    }

    /**
     * Unlike the audio call, this one needs no repository reference because it does not parse
     * error bodies. For a non-2xx response, the status code is logged and the subscriber gets an
     * HttpException carrying the response's code and message.
     */
    private class RegisterClientOnSubscribe(private val applicationIdEncoded: String?) : Single.OnSubscribe<RegisterClientApiResponse> {
        /**
         * applicationIdEncoded holds the urlText argument that registerClient passed in, and it is
         * forwarded to the service unchanged.
         */
        override fun call(subscriber: SingleSubscriber<in RegisterClientApiResponse>) {
            services.registerClient(applicationIdEncoded, RegisterClientCallback(subscriber))
        }

        private class RegisterClientCallback(private val subscriber: SingleSubscriber<in RegisterClientApiResponse>) : Callback<RegisterClientApiResponse> {
            override fun onResponse(call: Call<RegisterClientApiResponse?>, response: Response<RegisterClientApiResponse?>) {

                if (response.isSuccessful) {
                    val registerClientApiResponse: RegisterClientApiResponse? = response.body()
                    // handle success case here
                    subscriber.onSuccess(registerClientApiResponse)
                } else {
                    // handle error case here
                    Log.e("error", "Failed to postRegisterClint Error code" + response.code())
                    // The HttpException carries the response's status code and message for the
                    // subscriber to read.
                    subscriber.onError(HttpException(response))
                }
            }

            override fun onFailure(call: Call<RegisterClientApiResponse?>, t: Throwable) {
                // handle failure case here
                subscriber.onError(t)
            }


        }


    }

    /**
     * Same shape as RegisterClientOnSubscribe. On a non-2xx response the status code is logged,
     * the error body is not read, and the subscriber gets an HttpException.
     */
    private class PushClientOnSubscribe(private val analyticsKey: String?, private val insightAnalyticsPushClientBody: InsightAnalyticsPushClientBody?) : Single.OnSubscribe<PushClientApiResponse?> {
        /**
         * analyticsKey receives the urlText argument of pushAnalytics, and the body is sent as
         * given.
         */
        override fun call(subscriber: SingleSubscriber<in PushClientApiResponse?>) {
            services.pushAnalytics(analyticsKey, insightAnalyticsPushClientBody, PushClientResponseCallback(subscriber))
        }

        private class PushClientResponseCallback(private val subscriber: SingleSubscriber<in PushClientApiResponse?>) : Callback<PushClientApiResponse> {
            override fun onResponse(call: Call<PushClientApiResponse?>, response: Response<PushClientApiResponse?>) {
                if (response.isSuccessful) {
                    val pushClientApiResponse: PushClientApiResponse? = response.body()
                    // handle success case here
                    subscriber.onSuccess(pushClientApiResponse)
                } else {
                    // handle error case here
                    Log.e("error", "Failed to post PushEvent Error code" + response.code())
                    // Unlike the audio and generic callbacks, a JSON error body here never turns
                    // into a success value.
                    subscriber.onError(HttpException(response))
                }

            }

            override fun onFailure(call: Call<PushClientApiResponse?>, t: Throwable) {
                // handle failure case here
                subscriber.onError(t)
            }

        }

    }

}

/* CloudRestApi is this repository under a second name */
typealias CloudRestApi = ApiRepository

/**
 * Forwards to the repository's internal parser, so a caller outside the class gets the same
 * null-on-failure result.
 */
internal fun getResponse(repository: ApiRepository, responseBody: ResponseBody?): JSONObject? = repository.getResponse(responseBody)

/**
 * Forwards to the repository's internal parser and returns null in the same cases it does.
 */
internal fun getMessageFromResponse(repository: ApiRepository, responseBody: ResponseBody?): String? =
        repository.getMessageFromResponse(responseBody)

/**
 * Returns the context the repository was constructed with, which is the one from the first
 * getInstance call.
 */
internal fun getContext(repository: ApiRepository): Context = repository.context

/**
 * Hands a call's answer to [subscriber]: the body of a success, or a JSON error body mapped onto
 * [type], both through onSuccess. An error body that is not JSON, or a failed call, ends in onError.
 */
open class ApiReplyCallback<T>(
    private val repository: ApiRepository,
    private val subscriber: SingleSubscriber<in T>,
    private val type: Class<T>
) : Callback<T> {
    /**
     * A 2xx reply passes response.body() straight to onSuccess, so a subscriber can receive null
     * when the reply has no body.
     */
    override fun onResponse(call: Call<T>, response: Response<T>) {
        if (response.isSuccessful) {
            subscriber.onSuccess(response.body())
        } else {
            // Any non-2xx status takes this path. The error body is parsed as a JSON object, and
            // its content decides whether the subscriber sees success or failure.
            val jsonResp = repository.getResponse(response.errorBody())
            if (jsonResp != null) {
                // The error JSON is converted back into T using the Class given at construction.
                // For example, with type set to LogInResponse, an error body of {"message":["Wrong
                // password"]} arrives as a LogInResponse through onSuccess.
                subscriber.onSuccess(Gson().fromJson(jsonResp.toString(), type))
            } else {
                // This is reached when the error body is not a JSON object. The Throwable's
                // message comes from getMessageFromResponse and is null when that message cannot
                // be extracted.
                subscriber.onError(Throwable(repository.getMessageFromResponse(response.errorBody())))
            }
        }
    }

    /**
     * Network or conversion failures reach the subscriber unchanged as onError.
     */
    override fun onFailure(call: Call<T>, t: Throwable) {
        subscriber.onError(t)
    }
}
