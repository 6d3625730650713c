/*
 * Tests the guide (tour) repositories used by the guide, search, create and step list screens
 * against the backend from BackendRule. Each test installs a callback, starts a request, and uses
 * awaitMain to wait until the callback sets a local variable. guides lists a category's tours or
 * searches the whole application, and tour picks one tour from the application-wide list so each
 * check reads fresh server state. Unexpected errors are thrown as AssertionError so a failure
 * stops the wait.
 */
package org.zenvenix.creator.network

import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.AudioFileCallback
import GarroNia.OPEN_BRACE.GuideEditCallback
import GarroNia.OPEN_BRACE.TourApiResultListener
import GarroNia.OPEN_BRACE.TourDeleteCallback
import GarroNia.OPEN_BRACE.TourListListener
import GarroNia.OPEN_BRACE.TourPostCallback
import GarroNia.OPEN_BRACE.TourLoadCallback
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.zenvenix.creator.BackendRule
import org.zenvenix.creator.awaitMain
import org.zenvenix.creator.feature.guide.GuideDeleteRepository
import org.zenvenix.creator.feature.guide.GuidePublishRepository
import org.zenvenix.creator.feature.guide.GuideRepository
import org.zenvenix.creator.feature.guide.GuideUnlockRepository
import org.zenvenix.creator.feature.postGuide.GuideAudioRepository
import org.zenvenix.creator.feature.postGuide.GuideDataRepository
import org.zenvenix.creator.feature.postGuide.GuideEditRepository
import org.zenvenix.creator.feature.steplist.StepListRepository
import org.zenvenix.creator.restapi.model.*
import org.zenvenix.creator.util.AppSessionManager
import retrofit2.HttpException
import rx.android.schedulers.AndroidSchedulers
import java.util.Base64

/** Guide (tour) jobs through the repositories the guide, search, create and step list screens use. */
@RunWith(RobolectricTestRunner::class)
class GuidesTest {
    @get:Rule val rule = BackendRule()
    private val context = RuntimeEnvironment.getApplication()

    @Before fun signIn() { rule.signIn() }

    /** A category's guides (search text "") or a search across the application, as the guide screens ask. */
    private fun guides(categoryId: String, searchText: String = ""): List<TourPostTour> {
        var result: List<TourPostTour>? = null
        GuideRepository(context).apply {
            setCallback(object : TourListListener {
                override fun onTourListLoaded(tourList: List<TourPostTour>) { result = tourList }
                override fun onError(message: String?) = throw AssertionError(message)
            })
        }.fetchGuides(GuideRequestData("7", if (categoryId.isEmpty()) "11" else "", 10, 0, "mobile", searchText, categoryId, null, null, "org.zenvenix.creator"))
        return awaitMain { result }
    }

    /**
     * single throws unless exactly one listed tour has the id, so a deleted or duplicated tour
     * fails here.
     */
    private fun tour(id: Int) = guides("").single { it.tour_id == id }

    @Test
    fun aCategorysGuidesAndASearch() {
        assertEquals(listOf(31, 32), guides("21").map { it.tour_id })
        assertEquals(listOf("Change your password"), guides("", "PASSWORD").map { it.tour_title })
    }

    /**
     * Both the stored session and the REST service's access token are cleared, so the search goes
     * out with no credentials. The error branch stores a non-null Throwable so awaitMain always
     * finishes. The test expects an HttpException with code 401.
     */
    @Test
    fun aSearchRefusedForNoSessionEndsInAnErrorWithItsStatus() {
        AppSessionManager(context).clearSession()
        ApiRepository.restService.clearAccessToken()
        var error: Throwable? = null
        ApiRepository.getInstance(context).searchTours(10, 0, "7", "password", "mobile")!!
            .observeOn(AndroidSchedulers.mainThread()).subscribe({ error = AssertionError("found") }, { error = it ?: Throwable() })
        assertEquals(401, (awaitMain { error } as? HttpException)?.code())
    }

    @Test
    fun thePreviewReadsTheTourWithItsStepsAndKeepsIt() {
        var tour: TourPostTour? = null
        StepListRepository(context).apply {
            setResponseInterface(object : TourLoadCallback {
                override fun onTourLoaded(tourPostTour: TourPostTour) { tour = tourPostTour }
                override fun onError(message: String?) = throw AssertionError(message)
            })
        }.loadTour("31")
        assertEquals(listOf("41", "42", "43"), awaitMain { tour }.steps.map { it.step_id })
        assertEquals(3, tour(31).step_count.toInt())
    }

    @Test
    fun aCreatedGuideCanBeEdited() {
        var created: TourPostTour? = null
        GuideDataRepository(context).apply {
            setResponseInterface(object : TourPostCallback {
                override fun onSuccess(tourPostTour: TourPostTour) { created = tourPostTour }
                override fun onError(message: String?) = throw AssertionError(message)
            })
        }.postTour(TourPostBody(category_id = 22, tour_title = "Export data", tour_type = "mobile"))
        val id = awaitMain { created }.tour_id
        assertEquals("0", created!!.is_published)

        var edited: TourPostTour? = null
        GuideEditRepository(context).apply {
            setResponseInterface(object : GuideEditCallback {
                override fun onSuccess(body: TourPostTour) { edited = body }
                override fun onError(message: String?) = throw AssertionError(message)
            })
        }.editTour(TourEditBody(tour_id = id, tour_title = "Export your data", tour_type = "mobile"))
        awaitMain { edited }
        assertEquals(listOf("Change your password", "Export your data"), guides("22").map { it.tour_title })
    }

    @Test
    fun aLockedGuideIsUnlockedThenPublished() {
        var outcome: String? = null
        val listener = object : TourApiResultListener {
            override fun onUnlockResult(tourUnlockApiResponse: TourUnlockApiResponse, tourPostTour: TourPostTour, isPublishCall: Boolean) {
                outcome = tourUnlockApiResponse.message[0]
            }
            override fun onPublishResult(tourPublishApiResponse: TourPublishApiResponse, tourPostTour: TourPostTour) {
                outcome = tourPublishApiResponse.message?.get(0)
            }
            override fun onError(message: String?) { outcome = message }
        }
        val publish = GuidePublishRepository(context).apply { setCallback(listener) }
        publish.publishTour(tour(32), TourPublishBody(32))
        assertEquals("Unlock the guide before publishing", awaitMain { outcome })
        outcome = null
        GuideUnlockRepository(context).apply { setCallback(listener) }.unlockTour(tour(32), TourUnlockBody(32), true)
        assertEquals("Guide unlocked", awaitMain { outcome })
        outcome = null
        publish.publishTour(tour(32), TourPublishBody(32))
        assertEquals("Guide published", awaitMain { outcome })
        assertEquals("1", tour(32).is_published)
    }

    @Test
    fun deleteRemovesTheGuide() {
        var deleted: TourPostTour? = null
        GuideDeleteRepository(context).apply {
            setCallback(object : TourDeleteCallback {
                override fun onTourDeleted(tourDeleteApiResponse: TourDeleteApiResponse, tourPostTour: TourPostTour) { deleted = tourPostTour }
                override fun onError(message: String?) = throw AssertionError(message)
            })
        }.deleteTour(tour(33), TourDeleteBody("33"))
        assertEquals(33, awaitMain { deleted }.tour_id)
        assertEquals(emptyList<TourPostTour>(), guides("22"))
    }

    @Test
    fun textToSpeechGivesAClipMadeFromTheTitle() {
        var audio: String? = null
        GuideAudioRepository(context).apply {
            setResponseInterface(object : AudioFileCallback {
                override fun onSuccess(body: AudioFileApiResponse) { audio = body.data?.audio }
                override fun onError(message: String?) = throw AssertionError(message)
            })
        }.requestAudio("Hello", "en-US-Joanna")
        val clip = Base64.getDecoder().decode(awaitMain { audio })
        assertEquals("RIFF", String(clip, 0, 4))
        assertEquals(44 + 5 * 480, clip.size)
    }
}
