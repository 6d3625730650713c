/*
 * Builds the screen that creates or edits a guide whose type is sent as "mobile,smartTip". The
 * user enters a title and adds keywords by typing each one into the description field. A submit
 * click checks the network, validates the title, loads language and voice from the admin settings,
 * builds a request body and sends it through GuideDataRepository to create or GuideEditRepository
 * to edit. Both repositories report back through this fragment's onSuccess and onError, which
 * re-enable the inputs and broadcast the result. The keywords list, language, voice and tour are
 * shared fields that the builders read when the button is clicked.
 */
package org.zenvenix.creator.feature.postGuide.view

import GarroNia.OPEN_BRACE.ActivityHolder
import GarroNia.OPEN_BRACE.AppUtil
import GarroNia.OPEN_BRACE.GuideEditCallback
import GarroNia.OPEN_BRACE.BaseFragment
import GarroNia.OPEN_BRACE.TourPostCallback

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo

import androidx.core.content.ContextCompat

import com.google.gson.Gson

import kotlinx.android.synthetic.main.ipsdk_create_tooltip_guide_layout.*

import org.json.JSONException
import org.json.JSONObject
import org.zenvenix.creator.R
import org.zenvenix.creator.feature.addKeyWords.AddKeywordsFragment
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.feature.postGuide.GuideDataRepository
import org.zenvenix.creator.feature.postGuide.GuideEditRepository
import org.zenvenix.creator.feature.steplist.view.ICSDKStepListFragment
import org.zenvenix.creator.restapi.model.AdminDefaultLanguage
import org.zenvenix.creator.restapi.model.AdminLanguageSettings
import org.zenvenix.creator.restapi.model.AdminSettings
import org.zenvenix.creator.restapi.model.TourEditBody
import org.zenvenix.creator.restapi.model.TourPostBody
import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.restapi.model.tourSettings.LanguageSettings
import org.zenvenix.creator.restapi.model.tourSettings.TourSettings
import org.zenvenix.creator.restapi.model.tourSettings.VideoSettings
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.creator.util.CommonUtil

import timber.log.Timber

/**
 * One onSuccess and onError pair serves both the create and the edit repository, and isFromEdit
 * chooses which branch they follow.
 */
class IPSDKCreateTooltipGuideFragment : BaseFragment(), TourPostCallback, GuideEditCallback {
    /**
     * Set in initDependencies during onCreateView, so the watchers and helpers that read it must
     * not run before then.
     */
    private lateinit var context: Context
    private lateinit var dataRepository: GuideDataRepository // repositories
    /**
     * Stays false unless the arguments hold "is_from_edit" as true, which only newInstanceForEdit
     * writes.
     */
    private var isFromEdit: Boolean = false // args
    /**
     * Read by buildCreateBody as an integer, and only newInstance puts it in the arguments.
     */
    private var categoryId: String? = null
    private var categoryTitle: String? = null
    private lateinit var sessionManager: AppSessionManager // common
    /**
     * Assigned in onViewCreated only in edit mode. While it is null, setupActionBar shows the
     * create title and refreshKeywords starts from an empty list.
     */
    private var tour: TourPostTour? = null // tour
    /**
     * Keywords added by addKeyword, which allows at most five, removed by keywordsListener and
     * sent as one string by joinKeywords.
     */
    private val keywords = mutableListOf<String>() //  keywords
    /**
     * Ensures refreshKeywords reads the tour's stored keywords once for each fragment instance,
     * even though onResume runs many times.
     */
    private var keywordsLoaded = false
    /**
     * Created with the fragment, so the same child instance is reused when the view is created
     * again.
     */
    private val keywordsFragment = AddKeywordsFragment()
    private val maleVoice = "Benjamin"
    private var voice: String? = null //  audio
    /**
     * MutableList.remove drops only the first equal entry, so if a keyword was added twice, one
     * copy stays in the list.
     */
    private val keywordsListener = object : AddKeywordsFragment.KeywordRemoveListener {
        override fun onKeywordRemoved(item: String) {
            keywords.remove(item)
        }
    }
    /**
     * Shows the title length followed by the ipsdk_slash_100 string. For example, 12 typed
     * characters give "12" followed by that string's text.
     */
    private val titleWatcher = object : TextWatcher {
        override fun afterTextChanged(p0: Editable?) {}
        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            updateTooltipCount(s)
            tv_createTooltipScreen_TooltipLabelCount.text = buildString {
                append(s.toString().length)
                append(context.resources.getString(R.string.ipsdk_slash_100))
            }
        }
    }

    /**
     * The colour switches at 100: a length of 99 keeps the secondary colour, and 100 or more uses
     * the warning colour.
     */
    private fun updateTooltipCount(s: CharSequence?) {
        if (s.toString().length >= 100)
            tv_createTooltipScreen_TooltipLabelCount.setTextColor(
                ContextCompat.getColor(
                    context, R.color.ilsdk_warning_progress_color
                )
            )
        else tv_createTooltipScreen_TooltipLabelCount.setTextColor(
            ContextCompat.getColor(
                context, R.color.ilsdk_secondary_text_color
            )
        )
    }

    /**
     * Same counter as the title watcher, with step_title_50 as the suffix. The description field
     * also works as the keyword entry and is cleared after each keyword, so the count usually
     * falls back to 0.
     */
    private val descWatcher = object : TextWatcher {
        override fun afterTextChanged(p0: Editable?) {}
        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            updateDescCount(s)
            tv_createTooltipScreen_descLabelCount.text = buildString {
                append(s.toString().length)
                append(context.resources.getString(R.string.step_title_50))
            }
        }

    }

    /**
     * The colour threshold is 50 characters: a length of 49 gives the secondary colour and 50 or
     * more the warning colour.
     */
    private fun updateDescCount(s: CharSequence?) {
        if (s.toString().length >= 50)
            tv_createTooltipScreen_descLabelCount.setTextColor(
                ContextCompat.getColor(
                    context, R.color.ilsdk_warning_progress_color
                )
            )
        else tv_createTooltipScreen_descLabelCount.setTextColor(
            ContextCompat.getColor(
                context, R.color.ilsdk_secondary_text_color
            )
        )
    }

    /**
     * Passes the info icon and the scroll container to ActivityHolder.show, using the activity
     * context.
     */
    private fun showKeywordInfo() {
        val activityHolder = ActivityHolder()
        activityHolder.show(context, ic_keyword_info, scroll_view_container_view)
    }

    /**
     * This runs on every resume; the first one fills the list from the tour's stored
     * comma-separated string, later ones keep the keywords the user has added or removed. With no
     * tour, as in create mode, the list starts empty. An empty stored string gives no keyword.
     */
    private fun refreshKeywords() {
        if (!keywordsLoaded) {
            keywords.clear()
            tour?.apply {
                this.keywords?.split(",")?.filter { it.isNotEmpty() }?.forEach { item -> this@IPSDKCreateTooltipGuideFragment.keywords.add(item) }
            }
            keywordsLoaded = true
        }
        keywordsFragment.showKeywords(keywords, keywordsListener)
    }

    /**
     * The language starts as "en-US" and the voice as maleVoice. They are replaced only when parsed
     * admin settings carry a default language. Because parseAdminSettings fills one in, this holds
     * whenever the settings string parses.
     */
    private fun loadLanguageSettings() {
        val convertedSettings =
            this.parseAdminSettings(sessionManager.getUserData().organization.adminSettings)
        voice = maleVoice
        language = "en-US"
        val languageSettings: AdminDefaultLanguage? =
            convertedSettings?.languageSetting?.default
        if (convertedSettings != null && convertedSettings.languageSetting != null && languageSettings != null) {
            language = languageSettings.language
            voice = languageSettings.voice
        }
    }

    /**
     * Must run after onViewCreated has assigned tour. In edit mode it relabels the button and
     * fills in the trimmed stored title; in create mode it only sets the hint.
     */
    private fun initTitleField() {
        if (isFromEdit) {
            btn_createTooltipScreen_create.text = getString(R.string.ipsdk_update)
            if (tour != null) {
                edt_createTooltipScreen_TooltipName?.setText(tour?.tour_title?.trim())
            }
        } else {
            edt_createTooltipScreen_TooltipName?.hint = context.getString(R.string.type_here_title)
        }
    }

    /**
     * Trims before checking, so a title of only spaces, such as "   ", shows the required-title
     * alert and returns false, which stops the submission.
     */
    private fun validateTitle(): Boolean =
        if (edt_createTooltipScreen_TooltipName?.text.toString().trim().isEmpty()) {
            showOkAlert(resources.getString(R.string.ipsdk_require_guide_title))
            false
        } else true

    private fun showOkAlert(message: String) = CommonUtil.instance.showOkAlert(context, message)

    /**
     * Disables the submit button while a request is in flight, so repeated taps cannot send a
     * second request.
     */
    private fun showProgress() {
        progress_bar?.visibility = View.VISIBLE
        btn_createTooltipScreen_create?.isEnabled = false
    }

    private fun hideProgress() {
        progress_bar?.visibility = View.GONE
        btn_createTooltipScreen_create?.isEnabled = true
    }

    private fun hideKeyboard(context: Context, activeView: View) =
        CommonUtil.hideKeyboard(context, activeView)

    /**
     * Both repositories register this fragment as their response interface, which routes their
     * results to onSuccess and onError. The voice is reset to maleVoice until loadLanguageSettings
     * replaces it.
     */
    private fun initDependencies(view: View) {
        context = requireActivity()
        voice = maleVoice
        dataRepository = GuideDataRepository(requireActivity())
        dataRepository.setResponseInterface(this)
        editRepository = GuideEditRepository(context)
        editRepository.setResponseInterface(this)
        sessionManager = AppSessionManager(context)
    }

    private fun addKeywordsFragment() {
        // The child fragment is added with the first view; a view created again finds it still
        // added. showKeywords is then called from onResume and addKeyword.
        if (!keywordsFragment.isAdded) childFragmentManager.beginTransaction().add(R.id.flKeywords, keywordsFragment).commit()
    }

    /**
     * Null or empty text is ignored without a message. The text is not trimmed or checked for
     * duplicates. With five keywords already in the list, a sixth is rejected with a message.
     */
    private fun addKeyword(keyword: String?) {
        keyword.let {
            if (it.isNullOrEmpty().not()) {
                if (keywords.size < 5) {
                    keywords.add(it!!)
                    keywordsFragment.showKeywords(keywords, keywordsListener)
                } else showMessage("You can add 5 keywords for a guide")
            }
        }
    }

    /**
     * The host activity must be an IPSDKHomeDialogActivity or null, because the cast throws for
     * any other type. A non-null tour selects the edit title.
     */
    private fun setupActionBar() {
        val iPSDKHomeDialogActivity = activity as IPSDKHomeDialogActivity?
        val mActionBar = iPSDKHomeDialogActivity?.supportActionBar
        mActionBar?.show()
        mActionBar?.title = ""
        mActionBar?.setDisplayHomeAsUpEnabled(true)
        mActionBar?.setDisplayShowTitleEnabled(true)
        if (tour != null) {
            iPSDKHomeDialogActivity?.setToolbarTitle(context.getString(R.string.ipsdk_edit_guide))
        } else {
            iPSDKHomeDialogActivity?.setToolbarTitle(context.getString(R.string.ipsdk_create_tooltip_guide))
        }
        mActionBar?.setBackgroundDrawable(ContextCompat.getDrawable(context, R.color.white))
        mActionBar?.setHomeAsUpIndicator(
            ContextCompat.getDrawable(
                context, R.drawable.ipsdk_ic_back_arrow
            )
        )
    }


    private val defaultVoice = "Zira"
    private lateinit var editRepository: GuideEditRepository

    /**
     * The title and description fields stay disabled until onSuccess or onError enables them
     * again.
     */
    private fun submitEdit() {
        showProgress()
        editRepository.editTour(buildEditBody())
        edt_createTooltipScreen_TooltipName?.isEnabled = false
        edt_createTooltipScreen_desc?.isEnabled = false
    }

    private fun submitCreate() {
        showProgress()
        dataRepository.postTour(buildCreateBody())
        edt_createTooltipScreen_TooltipName?.isEnabled = false
        edt_createTooltipScreen_desc?.isEnabled = false
    }

    /**
     * Needs a non-null tour, which edit mode supplies. Unlike the create body, it keeps tour_url
     * and app_name from the existing tour instead of the session and the package name.
     */
    private fun buildEditBody(): TourEditBody {
        val body = TourEditBody()
        body.tour_id = tour?.tour_id!!
        body.tour_title = edt_createTooltipScreen_TooltipName?.text.toString().trim()
        body.tour_image = 0
        body.keywords = joinKeywords()
        body.tour_type = "mobile" + "," + "smartTip"
        body.tour_url = tour!!.tour_url
        body.app_name = tour!!.app_name
        body.translation_required = 0

        val tourSettings = TourSettings()
        val languageSettings = LanguageSettings()
        languageSettings.language = language
        languageSettings.voice = voice
        tourSettings.languageSettings = languageSettings
        // tour_settings is the Gson JSON of language, voice and four video fields from the
        // organization settings. optString yields an empty string for any missing key.
        try {
            val jsonObject = JSONObject("" + sessionManager.getUserData().organization.settings.toString())
            val videoSettings = VideoSettings()
            videoSettings.firstSlideImg = jsonObject.optString("first_slide")
            videoSettings.lastSlideImg = jsonObject.optString("last_slide")
            videoSettings.firstSlideText = jsonObject.optString("first_slide_text")
            videoSettings.lastSlideText = jsonObject.optString("last_slide_text")
            tourSettings.videoSettings = videoSettings
            body.tour_settings = Gson().toJson(tourSettings)
        } catch (e: JSONException) {
            // On a parse failure the progress bar is hidden and the body is still returned, with
            // tour_settings not set by this method.
            hideProgress()
            Timber.e("Exception caught while prepare tour post request body ==>> %s", e.message)
        }
        return body
    }

    private var language: String? = null
    /**
     * categoryId must be numeric text, because toInt throws NumberFormatException otherwise and
     * this method does not catch it.
     */
    private fun buildCreateBody(): TourPostBody {// guide body
        val data = TourPostBody()
        data.category_id = categoryId.toString().toInt()
        data.tour_title = edt_createTooltipScreen_TooltipName?.text.toString().trim()
        data.tour_image = "0"
        data.keywords = joinKeywords()
        data.set_private("0")
        data.tour_type = "mobile" + "," + "smartTip"
        // A new guide takes its URL from the session and its app name from the host application's
        // package name.
        data.tour_url = sessionManager.getTourUrl()
        data.app_name = context.packageName

        // tour settings
        val tourSettings = TourSettings()
        val languageSettings = LanguageSettings()
        languageSettings.language = language
        languageSettings.voice = voice
        tourSettings.languageSettings = languageSettings


        try {
            val jsonObject = JSONObject("" + sessionManager.getUserData().organization.settings.toString())
            val videoSettings = VideoSettings()
            videoSettings.firstSlideImg = jsonObject.optString("first_slide")
            videoSettings.lastSlideImg = jsonObject.optString("last_slide")
            videoSettings.firstSlideText = jsonObject.optString("first_slide_text")
            videoSettings.lastSlideText = jsonObject.optString("last_slide_text")
            tourSettings.videoSettings = videoSettings
            data.tour_settings = Gson().toJson(tourSettings)
        } catch (e: JSONException) {
            hideProgress()
            Timber.e("Exception caught while prepare tour post request body ==>> %s", e.message)
        }

        return data
    }

    /**
     * For example, ["a","b"] becomes "a,b," and then "a,b", and an empty list gives "".
     * refreshKeywords splits this format back on commas.
     */
    private fun joinKeywords(): String {
        var joinedKeywords = ""
        keywords.forEach {
            joinedKeywords += "$it,"
        }
        joinedKeywords = joinedKeywords.removeSuffix(",")
        return joinedKeywords
    }

    /**
     * Sends a local broadcast with action "update_tour_list" and carries the edited tour under
     * "update_tour_data".
     */
    private fun broadcastTourUpdate(tour: TourPostTour) {
        AppUtil.sendLocalBroadcast(
            context,
            Intent("update_tour_list").putExtra("update_tour_data", tour)
        )
    }

    /**
     * Sends a local broadcast with action "add_tour_list" and carries the new tour under
     * "tour_list_response".
     */
    private fun broadcastTourAdd(tour: TourPostTour) {
        AppUtil.sendLocalBroadcast(
            context,
            Intent("add_tour_list").putExtra("tour_list_response", tour)
        )
    }

    // Falls back to default language settings when the admin settings carry none
    private fun parseAdminSettings(adminSettings: String?): AdminSettings? {
        // Stays null if the input is null or is not valid JSON, because the JSONObject constructor
        // throws before anything is assigned.
        var settings: AdminSettings? = null
        if (adminSettings != null) {
            try {
                val gson = Gson()
                val jsonObject = JSONObject(adminSettings)
                // optJSONObject returns null when a key is missing or its value is not an object,
                // so both levels must be checked before the whole object is handed to Gson.
                if (jsonObject.optJSONObject("language_settings") != null &&
                    jsonObject.getJSONObject("language_settings").optJSONObject("default") != null
                ) {
                    return gson.fromJson(jsonObject.toString(), AdminSettings::class.java)
                }
                // The fallback sets the voice to "Zira", so when the settings lack a default
                // language, loadLanguageSettings ends with Zira instead of maleVoice.
                settings = AdminSettings()
                val languageSettings = AdminLanguageSettings()
                val defaultLanguage = AdminDefaultLanguage()
                defaultLanguage.language = "en-US"
                defaultLanguage.voice = "Zira"
                languageSettings.default = defaultLanguage
                settings.setLanguageSettings(languageSettings)
                return settings
            } catch (e: JSONException) {
                if (CommonUtil.isDebugMode) {
                    Timber.e("Exception caught in getAdminSettings %s", e.message)
                }
            }
        }
        return settings
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Makes the framework call onPrepareOptionsMenu, which then clears the menu so no items
        // show on this screen.
        setHasOptionsMenu(true)
    }

    /**
     * Arguments are read and dependencies built here, so context and the repositories exist before
     * onViewCreated uses them.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        arguments?.let {
            categoryId = it.getString("category_id")
            categoryTitle = it.getString("category_title")
            isFromEdit = it.getBoolean("is_from_edit")
        }
        val view = inflater.inflate(R.layout.ipsdk_create_tooltip_guide_layout, container, false)
        AppUtil.NetworkChecker.setupUI(view, requireActivity())
        initDependencies(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The edit-mode cast throws if the "tour" argument is missing; newInstanceForEdit always
        // supplies it.
        addKeywordsFragment()
        // load previous tour data
        if (isFromEdit) tour = arguments?.getParcelable<TourPostTour>("tour") as TourPostTour

        // listeners
        edt_createTooltipScreen_TooltipName?.addTextChangedListener(titleWatcher)
        edt_createTooltipScreen_desc?.addTextChangedListener(descWatcher)

        // editor actions
        edt_createTooltipScreen_TooltipName.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                edt_createTooltipScreen_desc.requestFocus()
                true
            } else false
        }
        // The Done key turns the current text into a keyword and clears the field. Empty text is
        // still cleared, but addKeyword ignores it.
        edt_createTooltipScreen_desc.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                edt_createTooltipScreen_desc.apply {
                    if (this.text != null) {
                        addKeyword(this.text.toString())
                        setText("")
                    }
                }
                true
            } else false
        }
        initTitleField()
        setupActionBar()
        hideKeyboard(context, scroll_view_container_view)

        ic_keyword_info.setOnClickListener { showKeywordInfo() }
        // The network is checked first, so an offline tap only shows an alert.
        // loadLanguageSettings runs before submitting because both body builders read language and
        // voice.
        btn_createTooltipScreen_create?.setOnClickListener {
            hideKeyboard(context, btn_createTooltipScreen_create)
            if (AppUtil.NetworkChecker.isNetworkAvailable(context)) {
                if (validateTitle()) {
                    loadLanguageSettings()
                    if (isFromEdit) submitEdit()
                    else submitCreate()
                }
            } else {
                hideProgress()
                showOkAlert(resources.getString(R.string.no_internet_message))
            }
        }
    }

    /**
     * Runs after every return to this screen, redrawing the keyword chips from the list held in
     * this fragment.
     */
    override fun onResume() {
        super.onResume()
        refreshKeywords()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.clear()
    }

    /**
     * Edit mode broadcasts the update and pops back. Create mode broadcasts the new tour and opens
     * the step list with its id and title. The isAdded checks skip navigation once the fragment
     * has left its activity.
     */
    override fun onSuccess(data: TourPostTour) {
        hideProgress()
        if (isFromEdit) {
            broadcastTourUpdate(data)
            if (isAdded) {
                requireActivity().supportFragmentManager.popBackStackImmediate()
            }
        } else {
            broadcastTourAdd(data)
            val stepListFragment =
                ICSDKStepListFragment.createDefault(data.tour_id.toString(), data.tour_title.toString())
            if (isAdded) {
                showFragment(R.id.container, stepListFragment, ICSDKStepListFragment::class.java.name)
            }
        }
        edt_createTooltipScreen_TooltipName?.isEnabled = true
        edt_createTooltipScreen_desc?.isEnabled = true
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Shows the message and restores the button and both fields, so the user can submit again.
     */
    override fun onError(message: String?) {
        showError(message)
        hideProgress() // hide progress
        edt_createTooltipScreen_desc?.isEnabled = true
        edt_createTooltipScreen_TooltipName?.isEnabled = true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * newInstance sets up create mode with a category. newInstanceForEdit passes the tour, but the
     * tour is read only when isFromEdit is true.
     */
    companion object Factory {
        fun newInstance(
            categoryId: String, categoryTitle: String
        ): IPSDKCreateTooltipGuideFragment {
            val fragment = IPSDKCreateTooltipGuideFragment()
            val bundle = Bundle()
            bundle.putString("category_id", categoryId)
            bundle.putString("category_title", categoryTitle)
            fragment.arguments = bundle
            return fragment
        }

        fun newInstanceForEdit(
            tour: TourPostTour, isFromEdit: Boolean
        ): IPSDKCreateTooltipGuideFragment {
            val fragment = IPSDKCreateTooltipGuideFragment()
            val bundle = Bundle()
            bundle.putBoolean("is_from_edit", isFromEdit)
            bundle.putParcelable("tour", tour)
            fragment.arguments = bundle
            return fragment
        }
    }
}
