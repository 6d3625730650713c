/*
 * Gathers the string keys, type, event and action names, limits, view ids and request codes that
 * the creator code shares, in one singleton object so every caller reads the same values. Most
 * entries are const val, so the compiler copies each value into every place that uses it, and
 * changing one means rebuilding the code that reads it. The few var entries are ordinary mutable
 * properties on the singleton, so a reassignment is seen by every later reader. Several constants
 * hold the same text, so code that compares strings cannot tell which constant produced a value.
 */
package GarroNia.OPEN_BRACE

object Constants {
    /**
     * Because this is const and true, checks against the flag are settled at compile time and
     * cannot be switched at runtime.
     */
    const val debugEnabled = true
    /**
     * Unlike the const keys around it, this and deleteBottomSheet are public vars, so any code can
     * reassign the tag at runtime and later lookups use the new value.
     */
    var contentBottomSheet: String = "contentBottomSheet"
    var deleteBottomSheet: String = "deleteBottomSheet"
    const val progressKey = "progress"
    const val noInternetMessage = "No internet connection please try again."
    const val defaultScale = 1.0f
    const val mobilePlatform = "mobile"
    const val overlayGuideType = "overlay_guide"
    const val walkthroughTourType = "walkthrough_tour"

    const val tokenKey = "token"
    const val emailIdKey = "email_id"

    const val pptType = "ppt"
    const val videoType="video"
    const val showMePlayEvent = "mi_showme_play"
    const val guidePlayEvent = "mi_guide_play"
    const val miSearchEvent = "mi_search"
    const val googleUrl = "https://google.com"
    const val httpPrefix = "http://"
    const val httpsPrefix = "https://"
    const val androidPlatform = "Android"
    const val creatorAppPrefix = "mgMobAndroidCreator_v"
    const val playerAppPrefix = "mgMobAndroidPlayer_v"
    const val defaultVersion = "1.0"
    const val panelType = "panel"
    const val ftpType = "ftp"
    const val azureType = "azure"
    const val onPremiseBaseUrl = "http://203.0.113.10:8081/onpremise-organization-v3-2/"
    const val analyticsRegisterUrl = "https://analytics.vendor.example/event/v1/client/register/"
    const val analyticsSecretUrl = "https://analytics.vendor.example/event/v1/client/secret/"
    const val analyticsPushUrl = "https://analytics.vendor.example/event/v1/push/"
    const val space = " "
    /**
     * oneString, zeroValue, trueValue, falseValue, zeroFlag and oneFlag all hold "1" or "0", so a
     * flag written with one of them matches the other constant of the same value.
     */
    const val oneString = "1"
    const val zeroValue = "0"
    const val categoryIdKey = "category_id"
    const val categoryTitleKey = "category_title"
    const val tourIdKey = "tour_id"
    const val isPublishedKey = "is_published"
    const val tourTitleKey = "tour_title"
    const val titleKey = "title"
    const val userIdKey = "user_id"
    const val typeKey = "type"
    const val categoryListKey = "category_list"
    const val categoryDataKey = "category_data"
    const val categoryListResponseKey = "category_list_response"
    const val updateCategoryDataAction = "update_category_data"
    const val tourListResponseKey = "tour_list_response"
    const val updateTourDataAction = "update_tour_data"
    const val tourPublishedCountKey = "tour_published_count"
    const val stepCountKey = "step_count"
    const val tourKey = "tour"
    const val parentIdKey = "parent_id"
    const val positionKey = "position"
    const val userKey = "user"
    const val dualAuthEnableKey = "dual_auth_enable"

//    roles

    const val creatorRole = "creator"
    const val ownerRole = "owner"
    const val appAdminRole = "app_admin"
    const val mgAdminRole = "mg_admin"
    const val userRole = "user"

    const val organizationKey = "organization"

    const val maxTitleLength = 100
    const val maxDescriptionLength = 250
    const val minNameLength = 50

    //SDK EVENT
    const val captureStepsEvent = "event_capture_steps"
    const val eventAction = "event_event"
    const val playInlineGuideEvent = "event_play_inline_guide"
    const val navigationTypeKey = "navigation_type"
    const val eventDataKey = "event_data"
    const val navigateToEditStepAction = "navigate_to_edit_step"
    const val navigateToEditTooltipStepAction = "navigate_to_edit_tooltip_step"
    const val navigateToStepListAction = "navigate_to_step_list"
    const val updateCategoryListAction = "update_category_list"
    const val addCategoryListAction = "add_category_list"
    const val refreshCategoryListAction = "refresh_category_list"
    const val updateCategoryTitleAction = "update_category_title"
    const val isFromEditKey = "is_from_edit"
    const val updateTourListAction = "update_tour_list"
    const val addTourListAction = "add_tour_list"
    /**
     * These are the default voices and their locale; defaultLocale is a BCP 47 language tag for
     * English as used in the United States.
     */
    const val defaultMaleVoice = "Benjamin"
    const val defaultFemaleVoice = "Zira"
    const val defaultLocale = "en-US"
    const val videoSettingsKey = "video_settings"
    const val firstSlideImageKey = "first_slide_img"
    const val lastSlideImageKey = "last_slide_img"
    const val firstSlideTextKey = "first_slide_text"
    const val lastSlideTextKey = "last_slide_text"
    const val firstSlideKey = "first_slide"
    const val lastSlideKey = "last_slide"
    const val updateTourPublishAction = "update_tour_publish"
    const val updateTourUnlockAction = "update_tour_unlock"
    const val tourIsLockKey = "tour_is_lock"
    const val tourIsPublishedKey = "tour_is_published"
    const val updateTourUnlockNotifyAction = "update_tour_unlock_notify"
    const val updateTourPublishNotifyAction = "update_tour_publish_notify"
    const val tourIsUnlockKey = "tour_is_unlock"
    const val hasTourKey = "has_tour"
    const val hasTourTagKey = "has_tour_tag"
    const val hasChildKey = "has_child"
    const val hasChildTagKey = "has_child_tag"

    /**
     * The view ids of the player's overlays (4989, 4988, 4987) and the request codes below (1102,
     * 1011, 4001) are all distinct. Keep any new code distinct too, since an activity result is
     * matched by its code.
     */
    const val overlayViewId = 4989
    const val messageStepViewId = 4988
    const val stepPopupViewId = 4987
    var tooltipTag: String = "ipsdk_tooltip_tag"
    @JvmField
    var appStatusEvent = "event_ipsdk_app_status"
    @JvmField
    var isAppVisibleKey = "is_app_visible"
    @JvmField
    var stopServiceAction = "stop_service"

    const val stepIdKey = "step_id"
    const val stepOrderKey = "step_order"
    const val jsonKey = "json"
    /**
     * videoStepType, videoType and videoKind all equal "video". StepPagerAdapter compares a step's
     * step_type with videoStepType to choose a video page.
     */
    const val videoStepType = "video"
    var screenImage: String = "screen_image"
    @JvmField
    var stepImage: String = "step_image"
    /**
     * STEP_IMAGE has a custom getter and no backing field, so it reads stepImage on every access
     * and follows any reassignment of it.
     */
    val STEP_IMAGE get() = stepImage
    const val mobileAndroidKey = "mobile_android"
    const val imageKey = "image"
    const val imageType = "image"
    const val videoKind = "video"
    const val audioType = "audio"
    const val stepTypeKey = "step_type"

    const val findImageUrl = "https://cv-api.vendor.example/cv/v2/findImage"
    /**
     * topKey and bottomKey hold the same text as topPosition and bottomPosition further down.
     */
    const val topKey = "top"
    const val bottomKey = "bottom"

    const val stepDataKey = "step_data"

    const val miLogoutEvent = "mi_logout"
    const val inlineType = "inline"
    const val messageKey = "message"

    const val requestCodeStepSettings = 1102
    const val packagePrefix = "package:"
    const val requestCodeVideo = 1011
    const val croppedSuffix = "_cropped"
    const val imageStepDataKey = "image_step_data"
    const val requestCodeFilePick = 4001

    const val shapeListKey = "shapeList"
    const val maxShapes = 50
    const val shapesKey = "shapes"
    const val stepSettingsKey = "step_settings"

    /**
     * The sizes run from smallest to largest, so index 0 is "Small" and index 3 is "Huge". An
     * Array cannot be const, so this value is created when the object is first used.
     */
    val fontSizes = arrayOf("Small", "Normal", "Large", "Huge")

    const val trueValue = "1"
    const val falseValue = "0"

    const val mp4MimeType = "video/mp4"

    const val isSearchViewKey = "is_serch_view"
    const val androidKey = "android"
    const val maxRetries = 5
    const val maxItems = 100

    const val zeroFlag = "0"
    const val oneFlag = "1"

    /**
     * debounceDelay is an Int while delayMs is a Long, so a caller that needs the other type must
     * convert.
     */
    const val debounceDelay = 200
    const val noUrlKey = "no_url"

    const val delayMs = 2000L

    const val smartTipType = "smartTip"
    const val disableElementType = "disableElement"
    const val guidanceType = "guidance"

    const val leftKey = "left"
    const val topPosition = "top"
    const val rightKey = "right"
    const val bottomPosition = "bottom"
    const val onTappingTooltipIconEvent = "on_tapping_tooltip_icon"
    const val onScreenLoadEvent = "on_screen_load"
    const val onboardingTourType = "onboarding_tour"
    const val tutorialType = "tutorial"
    const val uploadType = "upload"
    const val textSlideType = "textSlide"
    const val textType = "text"
    const val pdfType = "pdf"
    const val pdfMimeType = "application/pdf"
    const val guidanceMessage = "Guidance Message"
    const val digitalDuctTape = "Digital Duct Tape"
}
