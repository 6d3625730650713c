/*
 * Exercises the upload, download and analytics calls against the backend from BackendRule. It
 * covers step images sent raw and as Base64, video sent as numbered blocks followed by a block
 * list, file upload through UploadFileUtils, and analytics events signed with a registered
 * client's secret. Each test reads the stored result back (the image URL, the cached video, the
 * stored file or the events table) and also checks a failing case: a cleared session, a broken
 * block URL, a down gateway or a wrong signature. The helpers uploadInfo and upload turn
 * VideoStepRepository callbacks into plain values.
 */
package org.zenvenix.creator.network

import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.Constants
import GarroNia.OPEN_BRACE.FileUrlCallback
import GarroNia.OPEN_BRACE.InsightAnalyticsManager
import GarroNia.OPEN_BRACE.PushClientCallback
import GarroNia.OPEN_BRACE.StepImageUploadCallback
import GarroNia.OPEN_BRACE.UploadInfoCallback
import GarroNia.OPEN_BRACE.VideoUploadCallback
import android.util.Base64
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.zenvenix.creator.BackendRule
import org.zenvenix.creator.awaitMain
import org.zenvenix.creator.feature.InsightAnalyticsForGuidePlayRepository
import org.zenvenix.creator.feature.ftpFileUpload.UploadFileUtils
import org.zenvenix.creator.feature.uploadImage.UploadImageRepository
import org.zenvenix.creator.feature.videoStep.fragment.repository.VideoStepRepository
import org.zenvenix.creator.restapi.model.Base64ImageRequest
import org.zenvenix.creator.restapi.model.ClientSecretBody
import org.zenvenix.creator.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.creator.restapi.model.InsightAnalyticsStepsDetail
import org.zenvenix.creator.restapi.model.PushClientApiResponse
import org.zenvenix.creator.restapi.model.StepImageUploadData
import org.zenvenix.creator.restapi.model.UploadInfo
import org.zenvenix.creator.restapi.model.VideoUploadResponse
import org.zenvenix.creator.util.AppSessionManager
import retrofit2.HttpException
import rx.Single
import rx.android.schedulers.AndroidSchedulers
import java.io.File
import java.net.URL
import kotlin.random.Random

/** Step images, block and chunked uploads, downloads and signed analytics, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class UploadsAndAnalyticsTest {
    @get:Rule val rule = BackendRule()
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun stepImagesUploadRawAndAsBase64AndAServerRefusalReachesTheListener() {
        rule.signIn()
        // Random bytes; each upload is later fetched from its image_path and compared byte for
        // byte.
        val image = Random.nextBytes(3000)
        val uploaded = ArrayList<StepImageUploadData>()
        var error: String? = null
        // One listener serves all three uploads, so successes are appended in the order they
        // arrive.
        val repository = UploadImageRepository(context).apply {
            setUploadImageResponseInterface(object : StepImageUploadCallback {
                override fun onImageUploaded(imageResponseData: StepImageUploadData) { uploaded.add(imageResponseData) }
                override fun onImageUploadError(message: String?) { error = message ?: "no message" }
            })
        }
        repository.uploadImage(image.toRequestBody("image/png".toMediaTypeOrNull()), "step_image")
        // Waiting for the first upload before starting the second keeps the list in call order,
        // which the image-type assertion relies on.
        awaitMain { uploaded.takeIf { it.size == 1 } }
        // NO_WRAP keeps the Base64 text on a single line.
        repository.uploadBase64Image(Base64ImageRequest(Base64.encodeToString(image, Base64.NO_WRAP), "false", "{}"), "screen_image")
        awaitMain { uploaded.takeIf { it.size == 2 } }

        assertEquals(listOf("step_image", "screen_image"), uploaded.map { it.getImageType() })
        // The two uploads of the same bytes must still be stored as separate images.
        assertTrue(uploaded[0].image_id != uploaded[1].image_id)
        uploaded.forEach { assertArrayEquals(image, URL(it.image_path).readBytes()) }

        AppSessionManager(context).clearSession()
        // With both the saved session and restService's token cleared, the request carries no
        // valid token and the server's refusal reaches onImageUploadError.
        ApiRepository.restService.clearAccessToken()
        repository.uploadImage(image.toRequestBody("image/png".toMediaTypeOrNull()), "step_image")
        assertEquals("Invalid access token", awaitMain { error })
    }

    @Test
    fun videoBlocksAreCommittedAndTheStoredVideoDownloadsToTheCacheWhileABadBlockFails() {
        val user = rule.signIn()
        val info = uploadInfo(user.organizationId)
        // 1,200,000 bytes cut into 512 KiB blocks gives three blocks: two of 524,288 bytes and one
        // of 151,424.
        val video = Random.nextBytes(1_200_000)
        // Each block id is "Block-" plus a six-digit index, encoded as Base64, so all ids have the
        // same length before encoding.
        val blockIds = video.toList().chunked(512 * 1024).mapIndexed { i, block ->
            val id = Base64.encodeToString("Block-%06d".format(i).toByteArray(), Base64.DEFAULT)
            // Every block PUT must answer with status 201.
            assertEquals("201", upload("${info.videoBaseUrl}&comp=block&blockId=$id", block.toByteArray(), false))
            id
        }
        // The block list names every id in upload order, each as a Latest entry inside BlockList.
        val blockList = blockIds.joinToString("", "<?xml version='1.0' ?><BlockList>", "</BlockList>") { "<Latest>$it</Latest>" }
        // final is true only for this last request, the one that commits the block list.
        assertEquals("201", upload("${info.videoBaseUrl}&comp=blocklist", blockList.toByteArray(), true))

        var path: String? = null
        VideoStepRepository(context).apply {
            setVideoDownloadListener(object : FileUrlCallback {
                override fun onFileUrlReady(fileUrl: String?) { path = fileUrl }
                override fun onFinished() = throw AssertionError("download failed")
            })
        }.downloadVideo(context, info.fileUrl!!)
        // downloadVideo reports the path of a cached file, which must hold exactly the bytes
        // uploaded.
        assertArrayEquals(video, File(awaitMain { path }).readBytes())
        // the body reaches the main thread already read, so saving it there waits on no network
        var body: ResponseBody? = null
        // buffer.size counts only bytes already held in the source's buffer, so it matches the
        // video size only if the whole body was read before delivery.
        ApiRepository.getInstance(context).downloadVideo(info.fileUrl)!!.observeOn(AndroidSchedulers.mainThread()).subscribe { body = it }
        assertEquals(video.size.toLong(), awaitMain { body }.source().buffer.size)

        // Appending x to the base URL breaks it, so the 10-byte block must end in onError.
        assertEquals("failed", upload("${info.videoBaseUrl}x&comp=block&blockId=QQ==", video.copyOf(10), false))
    }

    @Test
    fun onPremiseChunksArriveInOrderAndAFailedChunkIsReported() {
        val user = rule.signIn()
        val fileId = uploadInfo(user.organizationId).fileId!!
        // 2,621,440 bytes, written to a file because uploadFile takes a path.
        val content = Random.nextBytes(2 * 1024 * 1024 + 512 * 1024)
        val source = File(context.cacheDir, "upload.mp4").apply { writeBytes(content) }
        var outcome: String? = null
        val uploader = UploadFileUtils(context).apply {
            setFileUploadListener(object : UploadFileUtils.UploadListener {
                override fun onUploadComplete() { outcome = "complete" }
                override fun onUploadFailed(message: String?) { outcome = "failed: $message" }
            })
        }
        uploader.uploadFile(source.path, fileId, "video/mp4")
        assertEquals("complete", awaitMain { outcome })
        // rule.backend.file gives the stored content for fileId; an exact match means the pieces
        // arrived whole and in order.
        assertArrayEquals(content, rule.backend.file(fileId))

        // outcome is reset so the wait below sees only the second upload's result from the same
        // uploader.
        outcome = null
        rule.backend.gatewayDown = true
        uploader.uploadFile(source.path, fileId, "video/mp4")
        assertTrue(awaitMain { outcome }.startsWith("failed"))
    }

    @Test
    fun aGuidePlayEventIsSignedWithTheRegisteredClientAndABadSignatureIsRefused() {
        val user = rule.signIn()
        val session = AppSessionManager(context)
        val manager = InsightAnalyticsManager.getInstance()!!
        manager.registerClient(context)
        // registerClient saves the client id and secret on the session in the background, so the
        // secret is awaited before any body is built.
        val secret = awaitMain { session.appClientSecret }
        // Each call to body() builds one event, and only the second push has its signature
        // replaced.
        fun body() = manager.createGuideBody(user, session.appClientId, secret, context,
            arrayListOf(InsightAnalyticsStepsDetail(1, "41", "Open the app", 1000L, 2000L)), "31", "11", 1000L, 2000L, 1, "mi_guide_play", "panel")!!
        val outcomes = ArrayList<String>()
        val repository = InsightAnalyticsForGuidePlayRepository(context).apply {
            setInsightAnalyticsForGuidePlayResponseInterface(object : PushClientCallback {
                override fun onSuccess(pushClientApiResponse: PushClientApiResponse) { outcomes.add("pushed") }
                override fun onError(message: String?) { outcomes.add("refused") }
            })
        }
        repository.pushInsightAnalytics(body())
        // A run of 32 zeros replaces the computed signature, so the server must refuse this event.
        repository.pushInsightAnalytics(body().apply { signature = "0".repeat(32) })
        awaitMain { outcomes.takeIf { it.size == 2 } }

        // Sorted because the two answers may arrive in either order.
        assertEquals(listOf("pushed", "refused"), outcomes.sorted())
        // Only the correctly signed event is stored.
        assertEquals(1, rule.backend.table("events").size())
    }

    @Test
    fun refusedAnalyticsCallsEndInAnErrorWithTheirStatus() {
        val api = ApiRepository.getInstance(context)
        // Returns the HTTP code of the error, or null if the error is not an HttpException. A
        // success is recorded as an AssertionError so that it also gives null, and a null
        // throwable is replaced so awaitMain stops.
        fun <T> status(single: Single<T>?): Int? {
            var error: Throwable? = null
            single!!.observeOn(AndroidSchedulers.mainThread()).subscribe({ error = AssertionError("succeeded") }, { error = it ?: Throwable() })
            return (awaitMain { error } as? HttpException)?.code()
        }
        // No user is signed in and no client is registered here; registering and fetching a secret
        // expect 404, and the push expects 401.
        assertEquals(404, status(api.registerClient(Constants.analyticsRegisterUrl)))
        assertEquals(404, status(api.getClientSecret(Constants.analyticsSecretUrl + "client-0", ClientSecretBody("client-0"))))
        assertEquals(401, status(api.pushAnalytics(Constants.analyticsPushUrl, InsightAnalyticsPushClientBody())))
    }

    /**
     * Fetches the upload details for a video of the organisation and fails the test on onError.
     */
    private fun uploadInfo(organizationId: String): UploadInfo {
        var info: UploadInfo? = null
        VideoStepRepository(context).apply {
            setVideoInformationListener(object : UploadInfoCallback {
                override fun onUploadInfo(videoData: UploadInfo?) { info = videoData }
                override fun onError(message: String?) = throw AssertionError(message)
            })
        }.fetchVideoInfo("video", "video/mp4", organizationId)
        return awaitMain { info }
    }

    /** One PUT to the upload URL as the video screen sends it (a block, or the final block list): its status or "failed". */
    private fun upload(url: String, bytes: ByteArray, final: Boolean): String {
        // Every error becomes the same "failed" text, so callers see only that the PUT failed, not
        // why.
        var result: String? = null
        VideoStepRepository(context).apply {
            setVideoUploadListener(object : VideoUploadCallback {
                override fun onVideoUploaded(videoUploadResponse: VideoUploadResponse?) { result = videoUploadResponse?.status }
                override fun onError(message: String?) { result = "failed" }
            })
        }.uploadVideo(url, bytes.toRequestBody("".toMediaTypeOrNull()), final)
        return awaitMain { result }
    }
}
