/*
 * Shows the signed-in user's profile screen, filled from the user stored in AppSessionManager:
 * name, original role, organization, organization logo and profile image. initViews runs inside
 * onCreateView and sets the context, session manager and analytics repository, so it must finish
 * before onViewCreated or any handler reads those lateinit fields. Logout goes from a confirmation
 * dialog to logout(), which sends an analytics event, shows progress, sets the refresh token and
 * starts the repository request. Whichever way that request ends, the session is cleared and the
 * home activity is restarted. The player-mode switch rewrites the stored user's role and also
 * restarts the home activity.
 */
package org.zenvenix.creator.feature.profile

import GarroNia.OPEN_BRACE.AnalyticsCallback
import GarroNia.OPEN_BRACE.BaseFragment
import GarroNia.OPEN_BRACE.DeviceUtil
import GarroNia.OPEN_BRACE.ApiClient
import GarroNia.OPEN_BRACE.ImageLoader
import GarroNia.OPEN_BRACE.InsightAnalyticsManager
import GarroNia.OPEN_BRACE.StatusCallback

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import org.zenvenix.creator.R
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.feature.logout.LogoutRepository
import org.zenvenix.creator.restapi.model.PushClientApiResponse
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.creator.util.CommonUtil
import org.zenvenix.creator.util.CreatorApplication
import org.zenvenix.player.util.CirleImageView

/**
 * Implements AnalyticsCallback so the logout analytics repository can report back through
 * onSuccess and onError at the end of the class.
 */
class ProfileFragment : BaseFragment(), AnalyticsCallback {

    companion object {
        fun newInstance() = ProfileFragment()
    }

    /**
     * Holds the host activity, assigned in initViews; reading any lateinit field here before
     * onCreateView throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    private lateinit var appSessionManager: AppSessionManager
    /**
     * Built in initViews with this fragment as its callback, so its results arrive in this
     * fragment's onSuccess and onError.
     */
    private lateinit var insightAnalyticsForLogoutRepository: InsightAnalyticsForLogoutRepository
    private lateinit var ivMyGuideLogo: AppCompatImageView
    private lateinit var logoProgressBar: ProgressBar
    private lateinit var playerModeSwitch: SwitchCompat
    private lateinit var playerModeSwitchLayout: ConstraintLayout

    /**
     * Nullable, and every use goes through a safe call, so a layout without R.id.progress_bar just
     * skips the visibility changes.
     */
    private var progressBar: ProgressBar? = null

    /**
     * Accounts whose original_role is "user" have the switch row hidden, so only other roles can
     * toggle. The checked state is set before the listener is attached, so that first assignment
     * does not trigger navigation.
     */
    private fun setupPlayerModeSwitch() {
        if ("user" == appSessionManager.getUser().original_role) {
            playerModeSwitchLayout.visibility = View.GONE
        }
        playerModeSwitch.isChecked = "user" == appSessionManager.getUser()?.role

        playerModeSwitch.setOnCheckedChangeListener { _, isChecked ->
            val user = appSessionManager.getUser()
            // Turning the switch on stores role "user" and sets user mode to true. For example, an
            // account with role "admin" becomes "user" and the home screen reopens in player mode.
            if (isChecked) {
                user.role = "user"
                appSessionManager.saveUser(user)
                appSessionManager.setUserMode(true)
                CreatorApplication.onPlayerModeEnabled()
                navigateToHome()
            } else {
                // Turning it off restores the role that getAppRole returns for the current
                // application id, then saves the user and reopens home.
                val currentUser = appSessionManager.getUser()
                val appId = appSessionManager.getApplicationId()
                val secondaryRole = currentUser.getAppRole(appId)
                user.role = secondaryRole
                appSessionManager.setUserMode(false)
                appSessionManager.saveUser(user)
                navigateToHome()
            }
        }
    }


    /**
     * All three repository outcomes call onLogoutFinished, so the local session is cleared even
     * when the server call fails or errors. The callback is registered and the refresh token
     * handed to ApiClient before logout() is called, so the request carries that token and its
     * result has a listener.
     */
    private fun logout() {
        sendLogoutAnalytics()
        val logoutRepository = LogoutRepository(context)
        logoutRepository.setLogoutInterface(object : StatusCallback {
            override fun onSuccess() {
                onLogoutFinished()
            }

            override fun onFailure() {
                onLogoutFinished()
            }

            override fun onError(message: String?) {
                onLogoutFinished()
            }
        })
        showLogoutProgress()
        // Set refresh token for API client
        ApiClient.getInstance(context)?.setRefreshToken(appSessionManager.getUser().refreshtoken)
        logoutRepository.logout()
    }

    /**
     * Disables both logout controls while the request runs, so a second tap cannot start another
     * logout.
     */
    private fun showLogoutProgress() {
        view?.findViewById<AppCompatTextView>(R.id.iv_profilePage_logoutLabel)?.isEnabled =
            false
        view?.findViewById<AppCompatImageView>(R.id.iv_profilePage_logoutImage)?.isEnabled =
            false
        progressBar?.visibility = View.VISIBLE
    }

    private fun hideLogoutProgress() {
        view?.findViewById<AppCompatTextView>(R.id.iv_profilePage_logoutLabel)?.isEnabled =
            true
        view?.findViewById<AppCompatImageView>(R.id.iv_profilePage_logoutImage)?.isEnabled =
            true
        progressBar?.visibility = View.GONE
    }

    /**
     * Progress is hidden and the session is cleared before navigation, so the new home activity
     * starts with no stored user.
     */
    private fun onLogoutFinished() {
        hideLogoutProgress()
        appSessionManager.clearSession()
        navigateToHome()
    }

    /**
     * Only the positive button starts logout; cancel or any other button just closes the dialog.
     */
    private fun showLogoutConfirmation() {
        CommonUtil.showConfirmDialog(
            context,
            getString(R.string.player_logout_confirmation),
            getString(R.string.ipsdk_ok),
            getString(R.string.ipsdk_cancel),
            DialogInterface.OnClickListener { _, action ->
                when (action) {
                    DialogInterface.BUTTON_POSITIVE -> logout()
                }
            }
        )
    }

    /**
     * Finishes the current host and starts a fresh IPSDKHomeDialogActivity, so home is rebuilt
     * from the session state that was just saved or cleared.
     */
    private fun navigateToHome() {
        val intent = Intent(activity, IPSDKHomeDialogActivity::class.java)
        activity?.finish()
        startActivity(intent)
    }

    /**
     * Must run before every other method here, because it assigns the lateinit fields they depend
     * on.
     */
    private fun initViews(view: View) {
        context = requireActivity()
        appSessionManager = AppSessionManager(context)
        insightAnalyticsForLogoutRepository = InsightAnalyticsForLogoutRepository(context).apply {
            setCallback(this@ProfileFragment)
        }

        ivMyGuideLogo = view.findViewById(R.id.ivMyGuideLogo)
        logoProgressBar = view.findViewById(R.id.logo_progressbar)
        playerModeSwitch = view.findViewById(R.id.switch_profilePage_playerModeSwitch)
        playerModeSwitchLayout = view.findViewById(R.id.linearLayout_profilePage_Switch)

        progressBar = view.findViewById(R.id.progress_bar)

        setupActionBar()
        loadLogo()
    }

    /**
     * The host must be an IPSDKHomeDialogActivity or null, otherwise the cast throws
     * ClassCastException. The built-in title is blanked and the text comes from the activity's own
     * setToolbarTitle instead.
     */
    private fun setupActionBar() {
        // Obtain the toolbar from the parent activity and ensure that it's visible.
        val homeActivity = activity as IPSDKHomeDialogActivity?
        val actionBar = homeActivity?.supportActionBar

        actionBar?.apply {
            show()
            title = ""
            setDisplayShowTitleEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        (activity as IPSDKHomeDialogActivity?)?.run {
            setToolbarTitle(this@ProfileFragment.getString(R.string.ipsdk_profile))
        }

        actionBar?.apply {
            setBackgroundDrawable(ContextCompat.getDrawable(context, R.color.white))
            setHomeAsUpIndicator(ContextCompat.getDrawable(context, R.drawable.ipsdk_ic_back_arrow))
        }
    }

    /**
     * The spinner is only shown when the organization has an image URL. The CDN signature is
     * appended by plain concatenation, so "logo.png" with "?s=1" loads "logo.png?s=1".
     */
    private fun loadLogo() {
        val logoUrl = appSessionManager.getUser().organization?.imageUrl
        if (logoUrl != null) {
            // Show the progress bar while the image is loading
            logoProgressBar.visibility = View.VISIBLE
            val fullLogoUrl = logoUrl + appSessionManager.getUser().cdnSignature
            // Use the ImageLoader to load the image
            ImageLoader.load(context, fullLogoUrl, ivMyGuideLogo, object : ImageLoader.ImageLoadCallback {
                // Only a successful load hides the spinner; this callback handles nothing else.
                override fun onLoaded(bitmap: Bitmap) {
                    // Hide the progress bar once the image has loaded
                    logoProgressBar.visibility = View.GONE
                }

            })

        }
    }
    private fun showProgressBar() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE
    }

    /**
     * Finds the view by id on each call and does nothing when the fragment has no view.
     */
    private fun hideProgressBar() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
    }

    private fun showOkAlert(message: String?) {
        CommonUtil.showOkAlert(context, message)
    }

    /**
     * Builds the push body for the "mi_logout" event and stores it through DeviceUtil. The body is
     * sent to the repository only when one was actually created.
     */
    private fun sendLogoutAnalytics() {
        val manager = InsightAnalyticsManager.getInstance();
        val pushBody = manager?.createPushBody(appSessionManager, context, "mi_logout");
        DeviceUtil.saveAnalyticsPayload(context, pushBody);
        pushBody?.let { insightAnalyticsForLogoutRepository.send(it) };
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so the framework calls onPrepareOptionsMenu, which hides the host's apps and
        // logout items.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // initViews runs here, before the view is returned, so the lateinit fields are ready when
        // onViewCreated reads them.
        val view = inflater.inflate(R.layout.ipsdk__creaotr_fragment_profile, container, false)
        initViews(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<AppCompatTextView>(R.id.tv_profilePage_name)?.apply {
            // Joins first and last name with one space; "F" and "L" show as "F L".
            text = "${appSessionManager.getUser().firstName} ${appSessionManager.getUser().lastName}"
        }
        view.findViewById<AppCompatTextView>(R.id.tv_profilePage_role)?.apply {
            text = "Role - ${appSessionManager.getUser().original_role}"
        }
        view.findViewById<AppCompatTextView>(R.id.tv_profilePage_profileOrg)?.apply {
            text = appSessionManager.getUser().organization.name
        }

        // With SSO enabled both logout controls are hidden; their click listeners are still
        // attached below but cannot be tapped while the views are gone.
        if (appSessionManager.isSsoEnabled()) {
            view.findViewById<AppCompatTextView>(R.id.iv_profilePage_logoutLabel)?.visibility =
                View.GONE
            view.findViewById<AppCompatImageView>(R.id.iv_profilePage_logoutImage)?.visibility =
                View.GONE
        }

        view.findViewById<AppCompatTextView>(R.id.iv_profilePage_logoutLabel)?.setOnClickListener {
            showLogoutConfirmation()
        }

        view.findViewById<AppCompatImageView>(R.id.iv_profilePage_logoutImage)?.setOnClickListener {
            showLogoutConfirmation()
        }

        // Runs only when the user has an image URL; inside apply, this is that URL, and the CDN
        // signature is appended to it before loading.
        appSessionManager.getUser().imageUrl?.apply {
            val profileImageUrl = this + appSessionManager.getUser()?.cdnSignature
            val profileImageView = view.findViewById<CirleImageView>(R.id.iv_profilePage_image)

            ImageLoader.load(context, profileImageUrl, profileImageView, R.drawable.ipsdk_image_user)
        }

        // Called last, after the profile text and images are filled in.
        setupPlayerModeSwitch()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Both host menu actions are hidden on this screen; logout here goes through the page's
        // own label and image instead.
        menu.findItem(R.id.ipsdk_action_apps)?.isVisible = false
        menu.findItem(R.id.ipsdk_action_logout)?.isVisible = false
        super.onPrepareOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * A successful analytics push needs no change on screen.
     */
    override fun onSuccess(pushClientApiResponse: PushClientApiResponse) {
    }

    /**
     * An analytics error is shown to the user as an alert, and the progress bar is hidden.
     */
    override fun onError(message: String?) {
        showOkAlert(message)
        hideProgressBar()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
