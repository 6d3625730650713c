/*
 * Builds signed analytics event bodies and registers the app as an analytics client.
 * registerClient first fetches a client id and then its secret, storing both in AppSessionManager,
 * and most create*Body methods read that id and secret back from the session. Each body wraps
 * exactly one payload, assembled from buildPayload, buildScreenSize and one of the miscellaneous
 * builders. The signature is set last because it hashes the serialized payload list. A single
 * shared instance is kept in the companion object.
 */
package GarroNia.OPEN_BRACE

import android.content.Context
import android.util.Base64
import com.google.gson.Gson
import org.zenvenix.creator.restapi.model.ClientSecretBody
import org.zenvenix.creator.restapi.model.InsightAnalyticsMiscellaneous
import org.zenvenix.creator.restapi.model.InsightAnalyticsPayload
import org.zenvenix.creator.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.creator.restapi.model.InsightAnalyticsStepsDetail
import org.zenvenix.creator.restapi.model.ScreenSize
import org.zenvenix.creator.restapi.model.User
import org.zenvenix.creator.util.AppSessionManager
import rx.schedulers.Schedulers
import timber.log.Timber

class InsightAnalyticsManager {

    /**
     * Holds the process-wide instance; getInstance and getOrCreateInstance both create it on first
     * use.
     */
    companion object {
        private var instance: InsightAnalyticsManager? = null

        fun getInstance(): InsightAnalyticsManager? {
            return getOrCreateInstance()
        }

        /**
         * Replaces the shared instance; passing null makes the next getInstance call build a fresh
         * one.
         */
        fun setInstance(instance: InsightAnalyticsManager?) {
            this.instance = instance
        }

        /**
         * Double-checked creation: the unlocked null test skips the lock once an instance exists,
         * and the second test inside the class lock stops two racing threads from each creating
         * one.
         */
        fun getOrCreateInstance(): InsightAnalyticsManager? {
            if (instance == null) {
                synchronized(InsightAnalyticsManager::class.java) {
                    if (instance == null) {
                        instance = InsightAnalyticsManager()
                    }
                }
            }
            return instance
        }


    }

    /**
     * Obtains this app's analytics client (id, then secret) once and keeps both in the session,
     * which signs every body with the secret.
     */
    fun registerClient(context: Context) {
        val session = AppSessionManager(context)
        // A stored secret means registration already completed, so the two network calls run at
        // most once per stored secret.
        if (session.appClientSecret != null) return
        val api = ApiRepository.getInstance(context)
        // The package name is Base64-encoded in URL-safe form without line breaks so it can be
        // appended directly to the register URL, with "-" and "_" in place of "+" and "/".
        val applicationIdEncoded = Base64.encodeToString(context.packageName.toByteArray(), Base64.NO_WRAP or Base64.URL_SAFE)
        // The secret request needs the id from the first response, so flatMap chains the two
        // calls. The id is saved before the second call, so a failed secret request leaves an id
        // without a secret, and the next call repeats both requests.
        api.registerClient(Constants.analyticsRegisterUrl + applicationIdEncoded)
            ?.flatMap { registered ->
                val clientId = registered?.data?.clientId
                session.setAppClientId(clientId)
                // If getClientSecret returns null, the !! throws inside flatMap and the failure
                // reaches the error callback below.
                api.getClientSecret(Constants.analyticsSecretUrl + clientId, ClientSecretBody(clientId))!!
            }
            ?.subscribeOn(Schedulers.io())
            ?.subscribe({ secret -> session.setAppClientSecret(secret?.data?.clientSecret) },
                { error -> Timber.e("analytics client registration failed %s", error?.message) })
    }

    /**
     * Fills the fields shared by every event type. User-dependent fields are set only when user is
     * non-null, so a missing user also drops guideId from entityCode; roleKey always goes to
     * roleId but reaches appCode only with a user.
     */
    private fun buildPayload(
        roleKey: String?,
        guideId: String?,
        user: User?,
        eventType: String?,
        clientCode: String?
    ): InsightAnalyticsPayload {
        val payload = InsightAnalyticsPayload()
        if (user != null) {
            payload.userId = user.userId
            payload.orgId = user.organizationId
            payload.appCode = roleKey
            // Search and logout events are tied to the user rather than a guide
            if (eventType != "mi_search" && eventType != "mi_logout") {
                payload.entityCode = guideId
            } else {
                payload.entityCode = user.userKey
            }
        }
        payload.clientCode = clientCode
        payload.roleId = roleKey
        // eventTime records when the body is built; the event's own start and end times travel in
        // miscellaneous.
        payload.eventTime = DeviceUtil.Companion.getGmtTimestamp()
        payload.eventType = eventType
        payload.setUrl("https://google.com")
        payload.userAgent = "Android"
        return payload
    }

    /**
     * Height and width keep the ScreenSize defaults when context is null; otherwise insightUtils
     * must be non-null, and the measured sizes are truncated to Int.
     */
    private fun buildScreenSize(insightUtils: DeviceUtil?, context: Context?): ScreenSize {
        val screenSize = ScreenSize()
        if (context != null) {
            screenSize.height = insightUtils!!.getScreenHeight(context).toInt()
            screenSize.width = insightUtils.getScreenWidth(context).toInt()
        }
        return screenSize
    }

    /**
     * Sets only the source tag, for plain events from createPushBody that carry no guide or search
     * details.
     */
    private fun buildBaseMiscellaneous(): InsightAnalyticsMiscellaneous {
        val miscellaneous = InsightAnalyticsMiscellaneous()
        miscellaneous.setSource("mobile_android")
        return miscellaneous
    }


    /**
     * A new playInstanceId is generated on every call, so two bodies built for the same guide
     * still carry different ids.
     */
    private fun buildMiscellaneous(
        context: Context?, guideId: String?, type: String?, user: User?,
        startTimeOfGuide: Long, endTimeOfGuide: Long
    ): InsightAnalyticsMiscellaneous {
        val miscellaneous = InsightAnalyticsMiscellaneous()
        miscellaneous.setGuideId(guideId)
        miscellaneous.setType(type)
        miscellaneous.playInstanceId = DeviceUtil.Companion.generateRandomId()
        if (user != null) {
            miscellaneous.setDisplayName(user.firstName)
            miscellaneous.setUniqueUserId(user.userEmail)
        }
        miscellaneous.setEventStartTime(startTimeOfGuide)
        miscellaneous.setEventEndTime(endTimeOfGuide)
        miscellaneous.setUrl("https://google.com")
        return miscellaneous
    }

    /**
     * Unlike the guide builders, a null user here writes null display name and unique id
     * explicitly instead of leaving them unset, and no guide id is recorded.
     */
    private fun buildSearchMiscellaneous(
        context: Context?,
        user: User?,
        startTimeOfSearch: Long,
        endTimeOfSearch: Long,
        searchKeyword: String?,
        resultsReturned: Int,
        isSearchResultClicked: Boolean
    ): InsightAnalyticsMiscellaneous {
        val miscellaneous = InsightAnalyticsMiscellaneous()
        miscellaneous.setSearchKeyword(searchKeyword)
        miscellaneous.setResultsReturned(resultsReturned)
        miscellaneous.setSearchResultClicked(isSearchResultClicked)
        miscellaneous.setDisplayName(user?.firstName)
        miscellaneous.setUniqueUserId(user?.userEmail)
        miscellaneous.setEventStartTime(startTimeOfSearch)
        miscellaneous.setEventEndTime(endTimeOfSearch)
        miscellaneous.setUrl("https://google.com")
        return miscellaneous
    }

    /**
     * guideOpen is always 1, while guideComplete takes isGuidePlayed as given.
     */
    private fun buildGuideMiscellaneous(
        context: Context?,
        user: User?,
        insightAnalyticsStepsDetailData: java.util.ArrayList<InsightAnalyticsStepsDetail>?,
        guideId: String?,
        startTimeOfGuide: Long,
        endTimeOfGuide: Long,
        isGuidePlayed: Int,
        triggerSource: String?
    ): InsightAnalyticsMiscellaneous {
        val miscellaneous = InsightAnalyticsMiscellaneous()
        miscellaneous.setGuideId(guideId)
        miscellaneous.setTriggerSource(triggerSource)
        miscellaneous.setGuideComplete(isGuidePlayed)
        miscellaneous.setGuideOpen(1)
        miscellaneous.playInstanceId = DeviceUtil.Companion.generateRandomId()
        if (user != null) {
            miscellaneous.setDisplayName(user.firstName)
            miscellaneous.setUniqueUserId(user.userEmail)
        }
        miscellaneous.setEventStartTime(startTimeOfGuide)
        miscellaneous.setEventEndTime(endTimeOfGuide)
        miscellaneous.setUrl("https://google.com")
        // Copying into a new list detaches the body from the caller's list and turns a null input
        // into an empty stepsDetails rather than null.
        val stepsDetails = java.util.ArrayList<InsightAnalyticsStepsDetail>()
        insightAnalyticsStepsDetailData?.let { stepsDetails.addAll(it) }
        miscellaneous.stepsDetails = stepsDetails
        return miscellaneous
    }

    // Signature is md5(md5(payload JSON) + client secret)
    private fun generateSignature(appSessionManager: AppSessionManager?, body: InsightAnalyticsPushClientBody?): String? {
        val payload: Any? = body?.payload
        val jsonPayload: String = Gson().toJson(payload)
        return DeviceUtil.Companion.md5(DeviceUtil.Companion.md5(jsonPayload) + appSessionManager?.getAppClientSecret())
    }

    /**
     * Same double hash as generateSignature, but with a secret passed in, for callers that hold
     * the secret outside the session.
     */
    private fun generateSignatureWithSecret(clientSecretKey: String?, body: InsightAnalyticsPushClientBody?): String? {
        val payload: Any? = body?.payload
        val jsonPayload: String = Gson().toJson(payload)
        return DeviceUtil.Companion.md5(DeviceUtil.Companion.md5(jsonPayload) + clientSecretKey)
    }

    /**
     * Builds a body for a plain event with no guide. guideId is passed as "", so entityCode
     * becomes "" unless eventType is "mi_search" or "mi_logout". roleKey comes from the session's
     * application id.
     */
    fun createPushBody(
        appSessionManager: AppSessionManager?,
        context: Context?,
        eventType: String?
    ): InsightAnalyticsPushClientBody? {
        val insightUtils = DeviceUtil()
        val user = appSessionManager?.getUser()
        val insightAnalyticsPushClientBody = InsightAnalyticsPushClientBody()
        insightAnalyticsPushClientBody.appClientId = appSessionManager?.getAppClientId()
        val insightAnalyticsPayloads: MutableList<InsightAnalyticsPayload?> =
            java.util.ArrayList<InsightAnalyticsPayload?>()
        val roleKey = appSessionManager?.getApplicationId()
        // clientCode is the build type text followed by "1.0"; with a null session, the nullable
        // toString yields "null1.0".
        val payload = buildPayload(
            roleKey,
            "",
            user,
            eventType,
            appSessionManager?.getBuildType().toString() + "1.0"
        )
        payload.screenSize = buildScreenSize(insightUtils, context)
        payload.miscellaneous = buildBaseMiscellaneous()
        insightAnalyticsPayloads.add(payload)
        insightAnalyticsPushClientBody.payload = insightAnalyticsPayloads
        // Signing must follow the payload assignment because the hash covers body.payload; without
        // a session the signature stays null.
        insightAnalyticsPushClientBody.signature = appSessionManager?.let { generateSignature(it, insightAnalyticsPushClientBody) }
        insightAnalyticsPushClientBody.eventChainId = ""
        return insightAnalyticsPushClientBody
    }

    /**
     * Uses the caller's applicationId for roleId and appCode and signs with the session secret; it
     * returns a non-null body even when the session is null.
     */
    fun createGuidePushBody(
        appSessionManager: AppSessionManager?,
        context: Context?,
        type: String?,
        guideId: String?,
        applicationId: String?,
        startTime: Long,
        endTime: Long,
        eventType: String?
    ): InsightAnalyticsPushClientBody {
        val insightUtils = DeviceUtil()
        val user = appSessionManager?.getUser()
        val insightAnalyticsPushClientBody = InsightAnalyticsPushClientBody()
        if (appSessionManager != null) {
            insightAnalyticsPushClientBody.appClientId = appSessionManager.getAppClientId()
        }
        val insightAnalyticsPayloads: MutableList<InsightAnalyticsPayload?> =
            java.util.ArrayList<InsightAnalyticsPayload?>()
        val payload = buildPayload(
            applicationId,
            guideId,
            user,
            eventType,
            appSessionManager?.getBuildType().toString() + "1.0"
        )
        payload.screenSize = buildScreenSize(insightUtils, context)
        payload.miscellaneous = buildMiscellaneous(
            context, guideId, type, user, startTime,
            endTime
        )
        insightAnalyticsPayloads.add(payload)
        insightAnalyticsPushClientBody.payload = insightAnalyticsPayloads
        insightAnalyticsPushClientBody.signature = generateSignature(
            appSessionManager,
            insightAnalyticsPushClientBody
        )
        insightAnalyticsPushClientBody.eventChainId = ""
        return insightAnalyticsPushClientBody
    }

    /**
     * entityCode gets guideId unless eventType is "mi_search" or "mi_logout", but the search
     * miscellaneous itself carries no guide id.
     */
    fun createSearchPushBody(
        appSessionManager: AppSessionManager?,
        context: Context?,
        searchKeyword: String?,
        resultsReturned: Int,
        isSearchResultClicked: Boolean,
        guideId: String?,
        applicationId: String?,
        startTime: Long,
        endTime: Long,
        eventType: String?
    ): InsightAnalyticsPushClientBody? {
        val insightUtils = DeviceUtil()
        val user = appSessionManager?.getUser()
        val insightAnalyticsPushClientBody = InsightAnalyticsPushClientBody()
        insightAnalyticsPushClientBody.appClientId = appSessionManager?.getAppClientId()
        val insightAnalyticsPayloads: MutableList<InsightAnalyticsPayload?> =
            java.util.ArrayList<InsightAnalyticsPayload?>()
        val payload = buildPayload(
            applicationId,
            guideId,
            user,
            eventType,
            appSessionManager?.getBuildType().toString() + "1.0"
        )
        payload.screenSize = buildScreenSize(insightUtils, context)
        payload.miscellaneous = (buildSearchMiscellaneous(
            context,
            user,
            startTime,
            endTime,
            searchKeyword,
            resultsReturned,
            isSearchResultClicked
        ))
        insightAnalyticsPayloads.add(payload)
        insightAnalyticsPushClientBody.payload = insightAnalyticsPayloads
        insightAnalyticsPushClientBody.signature = generateSignature(
            appSessionManager,
            insightAnalyticsPushClientBody
        )
        insightAnalyticsPushClientBody.eventChainId = ""
        return insightAnalyticsPushClientBody
    }

    /**
     * Takes the client id and secret as arguments instead of reading them from the session; the
     * AppSessionManager built from context supplies only the build type for clientCode.
     */
    fun createGuideBody(
        user: User?,
        appClientId: String?,
        appClientSecret: String?,
        context: Context?,
        insightAnalyticsStepsDetail: java.util.ArrayList<InsightAnalyticsStepsDetail>?,
        guideId: String?,
        applicationId: String?,
        startTimeOfGuide: Long,
        endTimeOfGuide: Long,
        isGuidePlayed: Int,
        eventType: String?,
        triggerSource: String?
    ): InsightAnalyticsPushClientBody? {
        val insightUtils = DeviceUtil()
        val appSessionManager = AppSessionManager(context)
        val insightAnalyticsPushClientBody = InsightAnalyticsPushClientBody()
        insightAnalyticsPushClientBody.appClientId = appClientId
        val insightAnalyticsPayloads: MutableList<InsightAnalyticsPayload?> =
            java.util.ArrayList<InsightAnalyticsPayload?>()
        val payload = buildPayload(
            applicationId,
            guideId,
            user,
            eventType,
            appSessionManager.getBuildType().toString() + "1.0"
        )
        payload.screenSize = buildScreenSize(insightUtils, context)
        payload.miscellaneous =
            buildGuideMiscellaneous(
                context,
                user,
                insightAnalyticsStepsDetail,
                guideId,
                startTimeOfGuide,
                endTimeOfGuide,
                isGuidePlayed,
                triggerSource
            )

        insightAnalyticsPayloads.add(payload)
        insightAnalyticsPushClientBody.payload = insightAnalyticsPayloads
        // Signed with the given secret after the payload is attached, since the hash covers the
        // payload.
        insightAnalyticsPushClientBody.signature = generateSignatureWithSecret(
            appClientSecret,
            insightAnalyticsPushClientBody
        )
        insightAnalyticsPushClientBody.eventChainId = ""
        return insightAnalyticsPushClientBody
    }




}
