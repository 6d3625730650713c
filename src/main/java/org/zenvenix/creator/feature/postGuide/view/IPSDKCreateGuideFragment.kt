/*
 * Drives a form that creates a new guide or edits an existing one, covering title, description, up
 * to five keywords, narrator voice, notification options and, for onboarding tours, a tutorial
 * kind. The companion builds the fragment either from category arguments (create) or from a
 * parcelled tour plus an edit flag. onCreateView reads the arguments and wires the views in
 * initViews; onViewCreated then reads the tour, attaches watchers and listeners, and fills the
 * form. Submitting builds a TourPostBody or TourEditBody from the current views and hands it to
 * the post or edit repository, whose results come back through onSuccess or onError here. The
 * speaker icon asks the audio repository for a spoken title and plays the reply through
 * MusicPlayer.
 */
package org.zenvenix.creator.feature.postGuide.view

import GarroNia.OPEN_BRACE.ActivityHolder
import GarroNia.OPEN_BRACE.AppUtil
import GarroNia.OPEN_BRACE.AudioFileCallback
import GarroNia.OPEN_BRACE.GuideEditCallback
import GarroNia.OPEN_BRACE.BaseFragment
import GarroNia.OPEN_BRACE.MusicPlayer
import GarroNia.OPEN_BRACE.TourPostCallback
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import java.util.ArrayList
import org.json.JSONException
import org.json.JSONObject
import org.zenvenix.creator.R
import org.zenvenix.creator.feature.addKeyWords.AddKeywordsFragment
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.feature.notification.view.IPSDKNotificationPreviewDialog
import org.zenvenix.creator.feature.postGuide.GuideAudioRepository
import org.zenvenix.creator.feature.postGuide.GuideDataRepository
import org.zenvenix.creator.feature.postGuide.GuideEditRepository
import org.zenvenix.creator.feature.steplist.view.ICSDKStepListFragment
import org.zenvenix.creator.restapi.model.AdminDefaultLanguage
import org.zenvenix.creator.restapi.model.AdminLanguageSettings
import org.zenvenix.creator.restapi.model.AdminSettings
import org.zenvenix.creator.restapi.model.AudioFileApiResponse
import org.zenvenix.creator.restapi.model.TourEditBody
import org.zenvenix.creator.restapi.model.TourPostBody
import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.restapi.model.tourSettings.LanguageSettings
import org.zenvenix.creator.restapi.model.tourSettings.MobileNotificationSetting
import org.zenvenix.creator.restapi.model.tourSettings.TourSettings
import org.zenvenix.creator.restapi.model.tourSettings.VideoSettings
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.creator.util.CommonUtil
import org.zenvenix.player.feature.playerGuideList.view.PlayerSDKFilterBottomSheet
import timber.log.Timber

class IPSDKCreateGuideFragment : BaseFragment(), TourPostCallback, AudioFileCallback, GuideEditCallback,
    CompoundButton.OnCheckedChangeListener, ICSDKFrequencyBottomSheet.FrequencySelectedListener {

    /**
     * Holds the hosting activity. It is assigned in initViews, so the text watchers, builders and
     * broadcasts that read it work only after onCreateView has run.
     */
    private lateinit var context : Context

    companion object Factory{
        /**
         * Returns the companion object itself, so callers can reach the factory methods through
         * this property.
         */
        val factory: Factory get() = this

        /**
         * The edit entry point the guide lists use. A smart-tip guide is edited in its own form,
         * so that its type is kept.
         */
        fun createFragment(tour: TourPostTour?, isFromEdit: Boolean): BaseFragment =
            if (tour?.tour_type?.contains("smartTip") == true) IPSDKCreateTooltipGuideFragment.newInstanceForEdit(tour, isFromEdit)
            else newInstance(tour!!, isFromEdit)

        /**
         * Create-mode arguments. No is_from_edit key is written, so getBoolean later yields false.
         * An empty tourType means the form is not treated as an onboarding tour.
         */
        fun newInstance(category_id: String, category_title: String, tourType: String = "") : IPSDKCreateGuideFragment{
            val fragment = IPSDKCreateGuideFragment()

            val bundle = Bundle()
            bundle.putString("category_id", category_id)
            bundle.putString("category_title", category_title)
            bundle.putString("type", tourType)

            fragment.arguments = bundle

            return fragment
        }

        /**
         * Edit-mode arguments. No category_id or type is stored; the tour itself is read back in
         * onViewCreated, and the onboarding type is taken from its tour_type there.
         */
        fun newInstance(tourPostTour : TourPostTour, isFromEdit: Boolean) : IPSDKCreateGuideFragment{
            val fragment = IPSDKCreateGuideFragment()

            val bundle = Bundle()
            bundle.putBoolean("is_from_edit", isFromEdit)
            bundle.putParcelable("tour", tourPostTour)

            fragment.arguments = bundle

            return fragment
        }
    }

    /**
     * Each of the three repositories is given this fragment as its response interface in
     * initViews. That is how post, edit and audio results reach the onSuccess and onError
     * overrides below.
     */
    private lateinit var guideDataRepository: GuideDataRepository
    private lateinit var guideEditRepository: GuideEditRepository
    private lateinit var guideAudioRepository: GuideAudioRepository
    private lateinit var sessionManager: AppSessionManager
    /**
     * Read from the arguments in create mode. buildTourPostBody turns it into an Int, so it must
     * hold digits whenever a new guide is posted.
     */
    private var categoryId: String? = null
    private var categoryTitle: String? = null
    private var isFromEdit: Boolean = false

    /**
     * Set only in edit mode, in onViewCreated. A non-null value also makes setupActionBar show the
     * edit title.
     */
    private var tour: TourPostTour? = null
    /**
     * These are the two voice values written into the language settings and compared against the
     * stored voice. The radio group switches voice between them.
     */
    private val male = "Benjamin"
    private val female = "Zira"
    /**
     * Starts as male in initViews. It is combined with language as "language-voice" for the audio
     * request and copied into the LanguageSettings of every request body.
     */
    private var voice: String? = null
    /**
     * Filled by loadLanguageSettings from the admin default, or "en-US" when there is none. It
     * stays null until that method first runs.
     */
    private var language: String? = null
    private var musicPlayer: MusicPlayer? = null

    private lateinit var clNotificationSetting : ConstraintLayout
    private lateinit var rbPushNotification: SwitchCompat
    private lateinit var cbAddNotification: AppCompatCheckBox
    private lateinit var cbAutoStartNotification: AppCompatCheckBox
    private lateinit var cbVideoNotification: AppCompatCheckBox
    private lateinit var cbFrequencyNotification: AppCompatCheckBox
    private lateinit var llFrequencyNotification: LinearLayout
    private lateinit var llFrequency: LinearLayout
    private lateinit var btNotificationPreview : AppCompatButton
    /**
     * Holds the last frequency chosen in the bottom sheet. It is shown in tvFrequency and passed
     * back to the picker as the preselected value.
     */
    private var frequency = "1"

    /**
     * Working list of keywords. addKeyword caps it at five entries, and it is sent joined with
     * commas by joinKeywords.
     */
    private val keywords = ArrayList<String>()
    /**
     * Lets loadKeywords copy the tour's stored keywords only once per fragment instance, so
     * removals and additions survive later resumes.
     */
    private var keywordsLoaded = false
    /**
     * Created once with the fragment. It therefore outlives a recreated view, which is why
     * attachKeywordsFragment checks isAdded before adding it.
     */
    private val addKeywordsFragment = AddKeywordsFragment()
    /**
     * The value "onboarding_tour" switches the form into tutorial mode. It comes from the create
     * arguments, or from the tour's tour_type in edit mode.
     */
    private var type: String? = ""
    /**
     * ArrayList.remove(Object) drops only the first equal entry, so with a duplicated keyword one
     * copy stays.
     */
    private val keywordRemovedListener = object : AddKeywordsFragment.KeywordRemoveListener {
        override fun onKeywordRemoved(item: String) {
            keywords.remove(item)
        }

    }

    /**
     * Updates the keyword counter after each edit. The label is the current length followed by the
     * step_title_50 string, and updateKeywordCountColor switches to the warning color at 50
     * characters.
     */
    private val keywordsTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
            updateKeywordCountColor(s)
            requireView().findViewById<AppCompatTextView>(R.id.tv_createGuideScreen_addKeywordsLabelCount).text = StringBuilder().append(s.toString().length).append(context.resources.getString(R.string.step_title_50))
        }

    }

    /**
     * Besides the length counter and its color at 100 characters, each title change re-evaluates
     * whether the notification preview button may show.
     */
    private val folderTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            updateFolderCountColor(s)
            requireView().findViewById<AppCompatTextView>(R.id.tv_createGuideScreen_folderLabelCount).text = StringBuilder().append(s.toString().length).append(context.resources.getString(R.string.ipsdk_slash_100))
            updatePreviewVisibility(s.toString())
        }

        override fun afterTextChanged(s: Editable?) {

        }

    }

    /**
     * Keeps the description counter current, with the warning color from 250 characters on.
     */
    private val descTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            updateDescCountColor(s)
            requireView().findViewById<AppCompatTextView>(R.id.tv_createGuideScreen_descLabelCount).text = StringBuilder().append(s.toString().length).append(context.resources.getString(R.string.ipsdk_slash_250))
        }

        override fun afterTextChanged(s: Editable?) {

        }
    }

    /**
     * Shows the keyword help tooltip anchored to the info icon inside the screen's container
     * layout.
     */
    private fun showKeywordInfo() {
        val activityHolder = ActivityHolder()
        activityHolder.showTooltip(
            context,
            requireView().findViewById(R.id.ic_keyword_info),
            requireView().findViewById(R.id.constraintLayout_container_view)
        )
    }

    private fun attachKeywordsFragment() {
        // A view created again (back from the step list) finds the child still added.
        if (addKeywordsFragment.isAdded) return
        childFragmentManager.beginTransaction()
            .add(R.id.flKeywords, addKeywordsFragment)
            .commit()
    }

    /**
     * Null and empty text are ignored, but whitespace-only text passes isNotEmpty and is added.
     * With five keywords already present, a sixth is dropped with a message; the caller clears the
     * input either way.
     */
    private fun addKeyword(keyword: String?) {
        if (keyword != null && keyword.isNotEmpty()) {
            if (keywords.size < 5) {
                keywords.add(keyword)
                addKeywordsFragment.showKeywords(keywords, keywordRemovedListener)
            } else {
                showMessage("You can add 5 keywords for a guide")
            }
        }
    }

    private fun isOnboardingTour(): Boolean {
        return "onboarding_tour" == type
    }

    /**
     * This fills the list from the stored comma-separated keywords on the first resume only; later
     * resumes show the list as the user left it.
     */
    private fun loadKeywords() {
        if (!keywordsLoaded) {
            keywords.clear()
            // For example, stored "a,,b" splits into "a", "" and "b", and the filter keeps "a" and
            // "b". A null keywords field leaves the list empty.
            tour?.keywords?.split(",")?.filter { it.isNotEmpty() }?.forEach { it ->
                keywords.add(it)
            }
            keywordsLoaded = true
        }
        addKeywordsFragment.showKeywords(keywords, keywordRemovedListener)
    }

    /**
     * For example, ["a", "b"] builds "a,b," and removeSuffix strips the last comma to give "a,b".
     * An empty list yields an empty string.
     */
    private fun joinKeywords(): String? {
        var joinedKeywords: String? = ""
        keywords.forEach { it ->
            joinedKeywords += "$it,"
        }
        return joinedKeywords?.removeSuffix(",")
    }

    /**
     * Shows progress (which disables submit) and sends the current, untrimmed title for speech.
     * The reply arrives in onSuccess(AudioFileApiResponse) or onError, and both hide progress
     * again.
     */
    private fun requestAudioFile() {
        showProgress()
        try {
            if (isFromEdit) {
                // In edit mode the admin language is loaded only when the stored settings carry a
                // language_settings object with a voice. Otherwise language keeps whatever it
                // already holds. Text that is not valid JSON throws here and is logged below.
                val jsonObject = JSONObject(tour?.tour_settings as String)
                if (jsonObject.has("language_settings") && jsonObject.optJSONObject("language_settings") != null
                    && jsonObject.optJSONObject("language_settings").has("voice")
                ) {
                    loadLanguageSettings()
                }
            } else {
                loadLanguageSettings()
            }

        } catch (e: JSONException) {
            Timber.e("Exception caught while language settings ==>> %s", e.message)
        }

        // The second argument joins language and voice with a hyphen. For example, "en-US" and the
        // female voice give "en-US-Zira".
        guideAudioRepository.requestAudio(view?.findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_folderName)?.text.toString(), "$language-$voice")
    }

    private fun loadLanguageSettings(){
        // getAdminSettings returns null when the stored text is not valid JSON. In that case the
        // en-US default stays in place. The voice is the narrator chosen on this screen.
        val adminSettings = sessionManager.user.organization.adminSettings?.getAdminSettings()
        // The default is set first so that a missing languageSetting or default object still
        // leaves a language. When a default object exists, its language is used as-is.
        language = "en-US"
        if (adminSettings?.languageSetting != null && adminSettings?.languageSetting?.default != null) {
            language = adminSettings?.languageSetting?.default?.language
        }
    }

    /**
     * Must run after initViews, because it reads the lateinit checkboxes through
     * bindNotificationSettings. It must also run after the text watchers are attached, so that
     * setText refreshes the counters and preview state.
     */
    private fun bindFormFields() {
        if (isFromEdit) {
            requireView().findViewById<AppCompatButton>(R.id.btn_createGuideScreen_submit).text =
                getString(R.string.ipsdk_update)

            tour?.let {
                //binding view
                val tourTitle = it.tour_title?.trim()
                requireView().findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_folderName)?.setText(
                    tourTitle
                )
                updatePreviewVisibility(tourTitle)
                requireView().findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_desc)?.setText(
                    it.tour_description?.trim()
                )

                //setting text color
                requireView().findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_folderName)?.setTextColor(Color.BLACK)
                requireView().findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_desc)?.setTextColor(Color.BLACK)

                val rbMale = requireView().findViewById<RadioButton>(R.id.rb_createGuideScreen_male)
                val rbFemale = requireView().findViewById<RadioButton>(R.id.rb_createGuideScreen_female)
                // The narrator can be changed only while the guide has no steps. step_count is
                // compared as the string "0".
                if (it.step_count == "0"){
                    rbMale.isEnabled = true
                    rbFemale.isEnabled = true
                }else{
                    rbMale.isEnabled = false
                    rbFemale.isEnabled = false
                }

                bindNarratorSettings(it)
                bindNotificationSettings(it)
            }


        }else{
            requireView().findViewById<AppCompatTextView>(R.id.tvFrequency)?.text = frequency
            requireView().findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_folderName)?.hint = context.getString(R.string.type_here_title)
        }
    }

    /**
     * Restores the notification options from the tour's settings JSON. The checkbox listeners were
     * registered in initViews, so each assignment also runs onCheckedChanged. Visibility follows,
     * and the auto-start and video boxes keep each other exclusive as they are set.
     */
    private fun bindNotificationSettings(it: TourPostTour) {
        val tourSettings = Gson().fromJson(it.tour_settings, TourSettings::class.java)
        requireView().findViewById<AppCompatTextView>(R.id.tvFrequency)?.text =
            tourSettings?.mobileNotificationSettings?.frequencyNumber.toString()
        tourSettings?.mobileNotificationSettings?.let {
            cbAutoStartNotification.isChecked = it.isAutoStartNotification
            cbAddNotification.isChecked = it.isAddedAsNotification
            cbVideoNotification.isChecked = it.isVideoNotification
            cbFrequencyNotification.isChecked = it.isFrequencyEnabled
            // The push switch mirrors the stored added-as-notification flag, which also shows or
            // hides the notification settings block.
            rbPushNotification.isChecked = it.isAddedAsNotification
        }

    }

    /**
     * Reads the stored voice and selects the matching radio button. Any value other than the male
     * voice, including null, selects female and sets voice to the female value.
     */
    private fun bindNarratorSettings(it: TourPostTour) {
        try {
            val settings = Gson().fromJson(it.tour_settings, TourSettings::class.java)
            settings?.let { tourSettings ->
                voice = tourSettings.languageSettings?.voice
            }

            val rbMale = requireView().findViewById<RadioButton>(R.id.rb_createGuideScreen_male)
            val rbFemale = requireView().findViewById<RadioButton>(R.id.rb_createGuideScreen_female)
            if (voice == male) {
                rbMale.isChecked = true
                rbFemale.isChecked = false
            } else {
                rbMale.isChecked = false
                rbFemale.isChecked = true
                voice = female
            }
        } catch (e: org.json.JSONException) {
            hideProgress()
            Timber.e("Exception caught while language settings ==>> %s", e.message)
        }
    }

    /**
     * Text that is blank after trimming counts as missing, so a title of only spaces is rejected
     * with a message.
     */
    private fun validateTitle(): Boolean {
        if (requireView().findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_folderName)?.text.toString().trim().isEmpty()) {
            showMessage(resources.getString(R.string.ipsdk_require_guide_title))
            return false
        }
        return true
    }

    /**
     * Disabling the submit button while a request runs keeps a second tap from sending the same
     * request again.
     */
    private fun showProgress() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE
        view?.findViewById<AppCompatButton>(R.id.btn_createGuideScreen_submit)?.isEnabled = false
    }

    /**
     * Uses the nullable view, so calls that arrive after the view is gone do nothing instead of
     * throwing.
     */
    private fun hideProgress() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
        view?.findViewById<AppCompatButton>(R.id.btn_createGuideScreen_submit)?.isEnabled = true
    }

    private fun hideKeyboard(context: Context, view: View) {
        CommonUtil.hideKeyboard(context, view)
    }

    /**
     * Every lateinit view and repository used elsewhere is assigned here. onCreateView calls it
     * before returning the view, so all later lifecycle steps can rely on them.
     */
    private fun initViews(view: View) {
        context = requireActivity()
        voice = male
        guideDataRepository = GuideDataRepository(context)
        guideDataRepository.setResponseInterface(this)
        guideEditRepository = GuideEditRepository(context)
        guideEditRepository.setResponseInterface(this)
        guideAudioRepository = GuideAudioRepository(context)
        guideAudioRepository.setResponseInterface(this)
        this.sessionManager = AppSessionManager(context)
        rbPushNotification = view.findViewById(R.id.rb_pushNotification)
        cbFrequencyNotification = view.findViewById(R.id.cb_notificaion_frequency)
        cbAddNotification = view.findViewById(R.id.cb_add_notification)
        cbAutoStartNotification = view.findViewById(R.id.cb_autostart_notification)
        cbVideoNotification = view.findViewById(R.id.cb_enable_video_notification)
        clNotificationSetting = view.findViewById(R.id.cl_notification_settings)
        llFrequencyNotification = view.findViewById(R.id.ll_notification_frequency)
        llFrequency = view.findViewById(R.id.ll_frequency)
        btNotificationPreview = view.findViewById(R.id.bt_notification_preview)

        // These listeners are attached before bindFormFields restores saved values. That way,
        // restoring a checked state also applies its visibility rules.
        cbAddNotification.setOnCheckedChangeListener(this)
        rbPushNotification.setOnCheckedChangeListener(this)
        cbAutoStartNotification.setOnCheckedChangeListener(this)
        cbVideoNotification.setOnCheckedChangeListener(this)
        cbFrequencyNotification.setOnCheckedChangeListener(this)

        btNotificationPreview.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showNotificationPreview()
            }
        })

        llFrequency.setOnClickListener {
            showFrequencyPicker(frequency)
        }
    }

    /**
     * Onboarding tours leave the preview button untouched. Otherwise it shows only for a non-blank
     * title with "add notification" checked; a title of "  " hides it.
     */
    private fun updatePreviewVisibility(title: String?) {
        if (isOnboardingTour()) {
            return
        }

        val hasTitle = !title.isNullOrBlank()
        val isEnabled = cbAddNotification.isChecked

        if (hasTitle && isEnabled) {
            btNotificationPreview.visibility = View.VISIBLE
        } else {
            btNotificationPreview.visibility = View.GONE
        }
    }

    /**
     * Passes the trimmed title and whether frequency is enabled to the preview dialog, which is
     * shown on the parent fragment manager.
     */
    private fun showNotificationPreview() {
        val frequencyEnabled = cbFrequencyNotification.isChecked
        val fragment = IPSDKNotificationPreviewDialog()
        val title = requireView().findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_folderName)
        fragment.setPreviewData(title?.text.toString().trim(), frequencyEnabled)
        fragment.show(parentFragmentManager, IPSDKNotificationPreviewDialog::class.java.name)
    }

    /**
     * The toolbar title is chosen in order: edit when a tour is present, then tutorial for
     * onboarding, and otherwise the workflow guide title. tour is set in onViewCreated before this
     * runs.
     */
    private fun setupActionBar() {
        val actionBar = (activity as IPSDKHomeDialogActivity?)?.supportActionBar
        actionBar?.show()
        actionBar?.title = ""
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowTitleEnabled(true)
        if (tour != null) {
            (activity as IPSDKHomeDialogActivity?)?.setToolbarTitle(context.getString(R.string.ipsdk_edit_guide))
        } else if (isOnboardingTour()) {
            (activity as IPSDKHomeDialogActivity?)?.setToolbarTitle(context.getString(R.string.icsdk_create_tutorial))
        } else {
            (activity as IPSDKHomeDialogActivity?)?.setToolbarTitle(context.getString(R.string.ipsdk_workflow_guide))
        }

        actionBar?.setBackgroundDrawable(ContextCompat.getDrawable(context, R.color.white))
        actionBar?.setHomeAsUpIndicator(
            ContextCompat.getDrawable(
                context,
                R.drawable.ipsdk_ic_back_arrow
            )
        )
    }

    /**
     * Title and description stay disabled while the edit request runs. onSuccess or onError
     * enables them again.
     */
    private fun updateGuide() {
        showProgress()
        guideEditRepository.editTour(buildTourEditBody())
        view?.findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_folderName)?.isEnabled = false
        view?.findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_desc)?.isEnabled = false
    }

    /**
     * Same flow as updateGuide, but it posts a new tour through the data repository.
     */
    private fun createGuide() {
        showProgress()
        guideDataRepository.postTour(buildTourPostBody())
        view?.findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_folderName)?.isEnabled = false
        view?.findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_desc)?.isEnabled = false
    }

    /**
     * Requires tour with a tour_id, because the id is read with !!. The tour's own URL and app
     * name are sent back unchanged.
     */
    private fun buildTourEditBody(): TourEditBody {
        val tourPostBody = TourEditBody()
        tourPostBody.tour_id = tour?.tour_id!!
        tourPostBody.tour_title = view?.findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_folderName)?.text.toString().trim()
        tourPostBody.tour_image = 0
        tourPostBody.keywords = joinKeywords()
        tourPostBody.tour_description = view?.findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_desc)?.text.toString().trim()
        tourPostBody.tour_type = "mobile"
        tourPostBody.tour_url = tour?.tour_url
        tourPostBody.app_name = tour?.app_name
        tourPostBody.translation_required = 0

        val tourSettings = TourSettings()

        tourSettings.mobileNotificationSettings = buildNotificationSetting()


        // tour_type grows from "mobile". For example, a non-onboarding guide with "add
        // notification" checked becomes "mobile,walkthrough_tour,overlay_guide".
        if (isOnboardingTour()) {
            tourPostBody.tour_type += ",onboarding_tour"
        } else {
            tourPostBody.tour_type += ",walkthrough_tour"
        }
        // Each call to buildNotificationSetting reads the checkboxes again. When "add
        // notification" is unchecked, it also resets the frequency label to "1".
        if (buildNotificationSetting().isAddedAsNotification){
            tourPostBody.tour_type += ",overlay_guide"
        }

        val languageSettings = LanguageSettings()
        languageSettings.language = language
        languageSettings.voice = voice
        tourSettings.languageSettings = languageSettings
        if (isOnboardingTour()) {
            tourSettings.tutorialTourType = getTutorialTourType()
        }
        // tour_settings is assigned only at the end of this block. If the organization settings
        // fail to parse as JSON, the body keeps its default tour_settings.
        try {
            // A null settings value becomes the text "null" here, which does not parse as a JSON
            // object and goes to the catch.
            val jsonObject = JSONObject(sessionManager.user.organization.settings.toString() + "")

            val videoSettings = VideoSettings()
            // optString yields an empty string for any missing slide key, so absent video slides
            // are sent as empty strings.
            videoSettings.firstSlideImg = jsonObject.optString("first_slide")
            videoSettings.lastSlideImg = jsonObject.optString("last_slide")
            videoSettings.firstSlideText = jsonObject.optString("first_slide_text")
            videoSettings.lastSlideText = jsonObject.optString("last_slide_text")
            tourSettings.videoSettings = videoSettings
            tourPostBody.tour_settings = Gson().toJson(tourSettings)
        } catch (e: JSONException) {
            hideProgress()
            Timber.e("Exception caught while prepare tour post request body ==>> %s", e.message)
        }
        return tourPostBody
    }

    /**
     * categoryId must be numeric: toString turns null into "null", and toInt throws on anything
     * that is not a number. Unlike the edit body, the tour URL comes from the session and the app
     * name is this app's package name.
     */
    private fun buildTourPostBody(): TourPostBody {
        val tourPostBody = TourPostBody()
        tourPostBody.category_id = categoryId.toString().toInt()
        tourPostBody.tour_title = view?.findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_folderName)?.text.toString().trim()
        tourPostBody.tour_image = "0"
        tourPostBody.keywords = joinKeywords()
        tourPostBody.tour_description = view?.findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_desc)?.text.toString().trim()
        tourPostBody.set_private = "0"
        tourPostBody.tour_type = "mobile"
        tourPostBody.tour_url = sessionManager.tourUrl
        tourPostBody.app_name = context.packageName

        if (isOnboardingTour()) {
            tourPostBody.tour_type += ",onboarding_tour"
        } else {
            tourPostBody.tour_type += ",walkthrough_tour"
        }
        if (buildNotificationSetting().isAddedAsNotification){
            tourPostBody.tour_type += ",overlay_guide"
        }

        val tourSettings = TourSettings()
        val languageSettings = LanguageSettings()
        languageSettings.language = language
        languageSettings.voice = voice
        tourSettings.languageSettings = languageSettings
        if (isOnboardingTour()) {
            tourSettings.tutorialTourType = getTutorialTourType()
        }
        try {
            val jsonObject = JSONObject(sessionManager.user.organization.settings.toString() + "")

            val videoSettings = VideoSettings()
            videoSettings.firstSlideImg = jsonObject.optString("first_slide")
            videoSettings.lastSlideImg = jsonObject.optString("last_slide")
            videoSettings.firstSlideText = jsonObject.optString("first_slide_text")
            videoSettings.lastSlideText = jsonObject.optString("last_slide_text")
            tourSettings.videoSettings = videoSettings
            // Here the notification settings are set inside the try, so they are sent only when
            // the organization settings parse.
            tourSettings.mobileNotificationSettings = buildNotificationSetting()
            tourPostBody.tour_settings = Gson().toJson(tourSettings)
        } catch (e: JSONException) {
            hideProgress()
            Timber.e("Exception caught while prepare tour post request body ==>> %s", e.message)
        }
        return tourPostBody
    }

    /**
     * Returns "tutorial" when the create-tutorial option is checked and "upload" in every other
     * case.
     */
    private fun getTutorialTourType(): String {
        val rbCreateTutorial =
            requireView().findViewById<RadioButton>(R.id.rb_createGuideScreen_CreateTutorial)

        return if (rbCreateTutorial.isChecked) {
            "tutorial"
        } else {
            "upload"
        }
    }

    /**
     * With "add notification" checked, the four options are copied from the boxes, and the
     * frequency text is read only when frequency is enabled. With it unchecked, every flag is
     * false and the frequency becomes "1". That branch also writes "1" into tvFrequency, so
     * building a body changes the screen.
     */
    private fun buildNotificationSetting(): MobileNotificationSetting {
        val notificationSetting = MobileNotificationSetting()
        if (cbAddNotification.isChecked) {
            notificationSetting.isAddedAsNotification = cbAddNotification.isChecked
            notificationSetting.isAutoStartNotification = cbAutoStartNotification.isChecked
            notificationSetting.isVideoNotification = cbVideoNotification.isChecked
            notificationSetting.isFrequencyEnabled = cbFrequencyNotification.isChecked
            if (notificationSetting.isFrequencyEnabled) {
                val tvFrequency = requireView().findViewById<AppCompatTextView>(R.id.tvFrequency)
                notificationSetting.frequencyNumber = tvFrequency.text.toString()
            }
        } else {
            notificationSetting.isAddedAsNotification = false
            notificationSetting.isAutoStartNotification = false
            notificationSetting.isVideoNotification = false
            notificationSetting.isFrequencyEnabled = false
            notificationSetting.frequencyNumber = "1"
            val tvFrequency = requireView().findViewById<AppCompatTextView>(R.id.tvFrequency)
            tvFrequency.text = notificationSetting.frequencyNumber
        }

        return notificationSetting
    }

    /**
     * Enables the options menu callbacks so that onPrepareOptionsMenu can clear whatever the
     * activity added.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Create arguments fill categoryId, categoryTitle and type. Edit arguments supply only the
        // flag, so type reads as "" until onViewCreated checks the tour.
        arguments?.let { bundle ->
            categoryId = bundle.getString("category_id")
            categoryTitle = bundle.getString("category_title")
            isFromEdit = bundle.getBoolean("is_from_edit")
            type = bundle.getString("type", "")
        }

        val view = inflater.inflate(R.layout.ipsdk_creator_create_guide_layout, container, false)
        // Applies the activity's window insets to the inflated layout before the views are wired.
        AppUtil.setInsets(view, requireActivity())
        initViews(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Attached before loadKeywords, which runs in onResume and needs the child fragment in
        // place.
        attachKeywordsFragment()
        if (isFromEdit) {
            // Edit mode requires the "tour" parcelable. A missing value fails this cast.
            tour = arguments?.getParcelable<TourPostTour>("tour") as TourPostTour
            tour?.let { _tour ->
                if (_tour.tour_type.contains("onboarding_tour")){
                    type = "onboarding_tour"
                }
            }
        }

        // The watchers are attached before bindFormFields, so the setText calls there also update
        // the counters and the preview button.
        requireView()?.findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_folderName)?.addTextChangedListener(folderTextWatcher)
        requireView()?.findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_desc)?.addTextChangedListener(descTextWatcher)
        requireView()?.findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_addKeywords)?.addTextChangedListener(keywordsTextWatcher)

        bindFormFields()
        setupActionBar()

        // Only onboarding tours show the tutorial choice. In edit mode that choice is preset from
        // the stored settings and locked.
        if (isOnboardingTour()) {
            setupTutorialChoice()
        }

        hideKeyboard(context, requireView().findViewById(R.id.constraintLayout_container_view))
        // Held so the audio reply can be played and stopped when the fragment is destroyed.
        musicPlayer = MusicPlayer.getInstanceFor(context)

        // Keeps voice in step with the selected narrator. Checking both buttons explicitly makes
        // exactly one appear selected.
        requireView().findViewById<RadioGroup>(R.id.rg_createGuideScreen_narratorGroup)?.setOnCheckedChangeListener { _, checkedId ->
            if (R.id.rb_createGuideScreen_male == checkedId) {
                requireView().findViewById<RadioButton>(R.id.rb_createGuideScreen_male).isChecked = true
                requireView().findViewById<RadioButton>(R.id.rb_createGuideScreen_female).isChecked = false
                voice = male
            } else {
                requireView().findViewById<RadioButton>(R.id.rb_createGuideScreen_male).isChecked = false
                requireView().findViewById<RadioButton>(R.id.rb_createGuideScreen_female).isChecked = true
                voice = female
            }
        }

        // Order on submit: hide the keyboard, check the connection, validate the title, reload the
        // language, then create or update depending on isFromEdit.
        requireView().findViewById<AppCompatButton>(R.id.btn_createGuideScreen_submit)?.setOnClickListener {
            hideKeyboard(context, requireView().findViewById<AppCompatButton>(R.id.btn_createGuideScreen_submit))
            if (AppUtil.isConnected(context)) {
                if (validateTitle()) {
                    // The language is reset here to the admin default, or to en-US, right before
                    // the body is built; the voice stays the one the narrator radio group holds.
                    loadLanguageSettings()
                    if (isFromEdit) {
                        updateGuide()
                    } else {
                        createGuide()
                    }
                }
            } else {
                // No request is sent offline. Hiding progress just makes sure submit stays
                // enabled.
                hideProgress()
                showMessage(resources.getString(R.string.no_internet_message))
            }
        }

        requireView().findViewById<AppCompatImageView>(R.id.iv_createGuideScreen_guideSound)
            ?.setOnClickListener {
                // This check does not trim, so a title of only spaces is still sent for speech.
                if (requireView().findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_folderName)?.text.toString().isEmpty()) {
                    showMessage(resources.getString(R.string.ipsdk_guide_title_error))
                } else {
                    requestAudioFile()
                    // Disabled to block repeated requests. onSuccess(AudioFileApiResponse) or
                    // onError enable it again.
                    requireView().findViewById<AppCompatImageView>(R.id.iv_createGuideScreen_guideSound)?.isEnabled = false
                }
            }

        // Only the IME Done action adds a keyword and clears the field. Returning true consumes
        // the action, and other actions fall through.
        requireView().findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_addKeywords)
            .setOnEditorActionListener { _: TextView, actionId: Int, _: KeyEvent? ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (requireView().findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_addKeywords).text != null) {
                        addKeyword(requireView().findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_addKeywords).text.toString())
                        requireView().findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_addKeywords)?.setText("")
                    }
                    true
                } else {
                    false
                }
            }

        requireView().findViewById<AppCompatImageView>(R.id.ic_keyword_info)
            .setOnClickListener {
                showKeywordInfo()
            }
    }

    /**
     * Clears every menu item so that none from the activity show on this screen.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.clear()
    }

    /**
     * Runs on every resume. loadKeywords copies stored keywords only the first time and then
     * redraws the current list.
     */
    override fun onResume() {
        super.onResume()
        loadKeywords()
    }

    /**
     * Called by the frequency bottom sheet. The choice is stored for the next picker and shown in
     * tvFrequency, where buildNotificationSetting reads it.
     */
    override fun onFrequencyChosen(selectedFrequency: String) {
        frequency = selectedFrequency
        view?.findViewById<AppCompatTextView>(R.id.tvFrequency)?.text = frequency
    }

    /**
     * Handles the tour reply for both create and edit, telling them apart by isFromEdit. The
     * isAdded checks skip navigation if the fragment has already left its activity.
     */
    override fun onSuccess(body: TourPostTour) {
        hideProgress()
        if (isFromEdit) {
            broadcastTourUpdate(body)
            if (isAdded) {
                requireActivity().supportFragmentManager.popBackStackImmediate()
            }
        } else {
            broadcastTourAdd(body)
            // A new guide goes straight to its step list, keyed by the returned tour id and title.
            val fragment = ICSDKStepListFragment.createDefault(body.tour_id.toString(), body.tour_title.toString())
            if (isAdded) {
                replaceFragment(R.id.container, fragment, ICSDKStepListFragment::class.java.name)
            }
        }
        view?.findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_folderName)?.isEnabled = true
        view?.findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_desc)?.isEnabled = true
    }

    /**
     * The base64 audio from the reply is wrapped in a data URL and played.
     */
    override fun onSuccess(body: AudioFileApiResponse) {
        hideProgress()
        try {
            val url = StringBuilder().append("data:audio/mp3;base64,").append(body.data?.audio).toString()
            musicPlayer?.playAudio(url)
            // Reached only when playAudio returns; an exception skips this line and is logged in
            // debug builds.
            view?.findViewById<AppCompatImageView>(R.id.iv_createGuideScreen_guideSound)?.isEnabled = true
        }catch (e: Exception){
            if (CommonUtil.isDebug){
                Timber.e(
                    "Exception caught in AudioFileApiResponse %s",
                    e.message
                )
            }
        }
    }

    /**
     * Stops any playing title audio when the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        musicPlayer?.stopAudio()
    }

    /**
     * Shared by the post, edit and audio requests. It therefore restores every control that any of
     * them disabled.
     */
    override fun onError(message: String?) {
        showError(message)
        view?.findViewById<AppCompatImageView>(R.id.iv_createGuideScreen_guideSound)?.isEnabled = true
        hideProgress()
        view?.findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_folderName)?.isEnabled = true
        view?.findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_desc)?.isEnabled = true
    }

    /**
     * Applies the dependencies between notification options. Auto-start and video notification
     * exclude each other: checking one unchecks and disables the other. The preview button is
     * dimmed and disabled while auto-start is checked.
     */
    override fun onCheckedChanged(compoundButton: CompoundButton?, isEnable: Boolean) {
        when (compoundButton) {
            rbPushNotification -> {
                if (isEnable) {
                    clNotificationSetting.visibility = View.VISIBLE
                } else {
                    clNotificationSetting.visibility = View.GONE
                }
            }

            cbAddNotification -> {
                if (isEnable) {
                    // For onboarding tours, checking the box shows no sub-options and leaves the
                    // preview button unchanged. Unchecking still hides them all.
                    if (!isOnboardingTour()) {
                        llFrequencyNotification.visibility = View.VISIBLE
                        cbAutoStartNotification.visibility = View.VISIBLE
                        cbVideoNotification.visibility = View.VISIBLE
                        
                        // Update preview button visibility
                        val title = requireView().findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_folderName).text.toString()
                        updatePreviewVisibility(title)
                    }
                } else {
                    llFrequencyNotification.visibility = View.GONE
                    cbAutoStartNotification.visibility = View.GONE
                    cbVideoNotification.visibility = View.GONE
                    btNotificationPreview.visibility = View.GONE
                }
            }

            cbAutoStartNotification -> {
                if (isEnable) {
                    btNotificationPreview.isEnabled = false
                    btNotificationPreview.isClickable = false
                    btNotificationPreview.alpha = 0.5f
                    cbVideoNotification.isEnabled = false
                    cbVideoNotification.isChecked = false
                } else {
                    btNotificationPreview.alpha = 1.0f
                    btNotificationPreview.isEnabled = true
                    btNotificationPreview.isClickable = true
                    cbVideoNotification.isEnabled = true
                }
            }

            cbVideoNotification -> {
                if (isEnable) {
                    cbAutoStartNotification.isEnabled = false
                    cbAutoStartNotification.isChecked = false
                } else {
                    cbAutoStartNotification.isEnabled = true
                }
            }

            cbFrequencyNotification -> {
                if (isEnable) {
                    llFrequency.visibility = View.VISIBLE
                } else {
                    llFrequency.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Opens the frequency sheet preselected with the current value. The sheet reports back through
     * onFrequencyChosen, and its tag is the filter bottom sheet's simple class name.
     */
    private fun showFrequencyPicker(selected: String?) {
        val frequencyBottomSheet = ICSDKFrequencyBottomSheet.newInstance(selected)
        frequencyBottomSheet.setFrequencySelectedListener(this)
        frequencyBottomSheet.show(parentFragmentManager,
            PlayerSDKFilterBottomSheet::class.simpleName
        )
    }

    /**
     * Sends the edited tour locally under the "update_tour_list" action with the
     * "update_tour_data" extra.
     */
    private fun broadcastTourUpdate(body: TourPostTour) {
        val intent =
            Intent("update_tour_list").putExtra("update_tour_data", body)
        AppUtil.sendLocalBroadcast(context, intent)
    }

    /**
     * Sends the new tour locally under the "add_tour_list" action with the "tour_list_response"
     * extra.
     */
    private fun broadcastTourAdd(body: TourPostTour) {
        val intent =
            Intent("add_tour_list").putExtra("tour_list_response", body)
        AppUtil.sendLocalBroadcast(context, intent)
    }

    /**
     * Shared pattern for all three counters: the warning color applies at or above the limit (50
     * here), and the secondary color below it.
     */
    private fun updateKeywordCountColor(s: CharSequence?) {
        val tv = requireView().findViewById<AppCompatTextView>(R.id.tv_createGuideScreen_addKeywordsLabelCount)
        if(s.toString().length>=50) tv.setTextColor(ContextCompat.getColor(context, R.color.ilsdk_warning_progress_color))
        else tv.setTextColor(ContextCompat.getColor(context, R.color.ilsdk_secondary_text_color))
    }

    private fun updateFolderCountColor(s: CharSequence?) {
        val tv = requireView().findViewById<AppCompatTextView>(R.id.tv_createGuideScreen_folderLabelCount)
        if(s.toString().length>=100) tv.setTextColor(ContextCompat.getColor(context, R.color.ilsdk_warning_progress_color))
        else tv.setTextColor(ContextCompat.getColor(context, R.color.ilsdk_secondary_text_color))

    }

    private fun updateDescCountColor(s: CharSequence?) {
        val tv = requireView().findViewById<AppCompatTextView>(R.id.tv_createGuideScreen_descLabelCount)
        if(s.toString().length>=250) tv.setTextColor(ContextCompat.getColor(context, R.color.ilsdk_warning_progress_color))
        else tv.setTextColor(ContextCompat.getColor(context, R.color.ilsdk_secondary_text_color))

    }

    /**
     * Parses the organization's admin settings text. When language_settings or its default object
     * is missing, it returns settings with an en-US default and the female voice. Otherwise the
     * whole JSON is mapped with Gson, and text that is not JSON gives null.
     */
    private fun String.getAdminSettings(): AdminSettings? {
        return try {
            val gson = Gson()
            val jsonObject = JSONObject(this)
            if (jsonObject.optJSONObject("language_settings") == null || jsonObject.getJSONObject("language_settings").optJSONObject("default") == null) {
                val adminSettings = AdminSettings()
                val languageSettings = AdminLanguageSettings()
                val default = AdminDefaultLanguage().apply {
                    language = "en-US"
                    voice = "Zira"
                }
                languageSettings.default = default
                adminSettings.setLanguageSettings(languageSettings)
                adminSettings
            } else {
                gson.fromJson(jsonObject.toString(), AdminSettings::class.java)
            }

        } catch (e: JSONException) {
            if (CommonUtil.isDebug) {
                Timber.e("Exception caught in getAdminSettings %s", e.message)
            }
            null
        }
    }

    /**
     * In edit mode the stored tutorialTourType picks the radio button ("tutorial", or upload for
     * any other value), and both buttons are locked. In create mode the section is only made
     * visible.
     */
    private fun setupTutorialChoice() {
        val llCreateTutorial =
            requireView().findViewById<LinearLayoutCompat>(R.id.ll_createGuide_ChooseTutorial)
        llCreateTutorial?.visibility = View.VISIBLE

        tour?.let { data ->
            if ("tutorial" == CommonUtil.parseTourSettings(data.tour_settings)?.tutorialTourType) {
                requireView().findViewById<RadioButton>(R.id.rb_createGuideScreen_CreateTutorial)?.isChecked = true
            } else {
                requireView().findViewById<RadioButton>(R.id.rb_createGuideScreen_UploadTutoral)?.isChecked = true
            }
            requireView().findViewById<RadioButton>(R.id.rb_createGuideScreen_CreateTutorial)?.isEnabled = false
            requireView().findViewById<RadioButton>(R.id.rb_createGuideScreen_UploadTutoral)?.isEnabled = false
        }
    }

}
