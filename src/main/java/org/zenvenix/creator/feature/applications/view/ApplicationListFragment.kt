/*
 * Shows the organization's applications in a two-column grid and moves on to the category list
 * once one is chosen. On view creation it asks the repository for a page of applications, and the
 * repository answers through onSuccess, onError or onFinished. If an application's mobile app id
 * equals this app's package name, it is opened at once; otherwise the grid is filled and the user
 * picks one. The offset, selectedApplication and the swipe-to-refresh enabled flag are shared by
 * paging, refresh and selection. initDependencies must run before any view setup.
 */
package org.zenvenix.creator.feature.applications.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.zenvenix.creator.R
import org.zenvenix.creator.feature.applications.ApplicationRepository
import org.zenvenix.creator.feature.categorylist.CategoryListFragment
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.feature.login.LoginFragment
import org.zenvenix.creator.restapi.model.ApplicationData
import org.zenvenix.creator.restapi.model.ApplicationRequestData
import org.zenvenix.creator.restapi.model.User
import org.zenvenix.creator.util.AppSessionManager
import GarroNia.OPEN_BRACE.ApplicationDataCallback
import GarroNia.OPEN_BRACE.BaseFragment

class ApplicationListFragment : BaseFragment(), ApplicationDataCallback, ApplicationListAdapter.ApplicationListCallback {

    private lateinit var mContext: Context

    /**
     * Number of applications already loaded, sent as the paging offset; reset to 0 by
     * swipe-to-refresh.
     */
    private var offset = 0

    /**
     * Page size sent with each request; a page this large switches on load-more.
     */
    private var pageSize = 100

    private lateinit var adapter: ApplicationListAdapter
    private lateinit var applicationRepository: ApplicationRepository
    private lateinit var appSessionManager: AppSessionManager
    /**
     * The application the continue button opens; it is set by a tap, by a saved id or by a package
     * match.
     */
    private var selectedApplication: ApplicationData? = null

    companion object Factory {
        fun newInstance(): ApplicationListFragment = ApplicationListFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu would not be called, and the menu items it hides would
        // stay visible.
        setHasOptionsMenu(true)
    }

    private class ApplicationIdComparator : Comparator<ApplicationData> {
        override fun compare(first: ApplicationData, second: ApplicationData): Int {
            // compareValues puts a null application_id before any non-null id.
            return compareValues(first.application_id, second.application_id)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Runs before inflation so that mContext, the repository and the session manager exist
        // when onViewCreated uses them.
        initDependencies()
        return inflater.inflate(R.layout.icsdk_application_list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupContinueButton()
        setupRecyclerView()
        setupSwipeRefresh()
        // Refresh stays off until a first page arrives; onSuccess turns it back on.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.isEnabled = false
        fetchApplications()
        requireView().findViewById<AppCompatButton>(R.id.ipsdk_empty_screen_backtologin)?.setOnClickListener {
            // Leaving from the empty screen drops the session and restarts the home activity.
            appSessionManager.clearSession()
            startHomeActivity()
        }
    }

    private fun setupContinueButton() {
        requireView().findViewById<AppCompatButton>(R.id.btn_applicationPage_continue).setOnClickListener {
            openCategoryList()
        }
    }

    private fun openCategoryList() {
        // Does nothing when no application is selected.
        selectedApplication?.let { app ->
            appSessionManager.setApplicationId(app.application_id)
            appSessionManager.setApplicationTitle(app.title)
            // Users with a global role keep their role; other users get the role tied to the
            // chosen application, and it is saved back to the session.
            if (!appSessionManager.hasGlobalRole()) {
                val userData: User = appSessionManager.user
                val appId = app.application_id
                // The user's role follows the selected application
                if (appId != null) {
                    userData.role = userData.getAppRole(appId)
                }
                appSessionManager.user = userData
            }
            // Replaces this fragment, so the user cannot come back to the list from the category
            // screen.
            replaceFragment(R.id.container, CategoryListFragment.newInstance(0.toString(), ""), CategoryListFragment::class.java.name, false)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.icsdk_menu_app_switcher, menu)
        // Both app-switching and logout are hidden on this screen.
        menu.findItem(R.id.ipsdk_action_apps).isVisible = false
        menu.findItem(R.id.ipsdk_action_logout).isVisible = false
        super.onCreateOptionsMenu(menu, inflater)
    }

    private fun initDependencies() {
        mContext = requireActivity()
        applicationRepository = ApplicationRepository(mContext)
        // Results of fetchApplications come back to this fragment's callbacks.
        applicationRepository.setResponseInterface(this)
        appSessionManager = AppSessionManager(mContext)
    }

    private fun startHomeActivity() {
        val callbackIntent = Intent(activity, IPSDKHomeDialogActivity::class.java)
        // The current activity is finished first, so the new home activity replaces it rather than
        // stacking on it.
        activity?.finish()
        startActivity(callbackIntent)
    }

    override fun onSuccess(list: MutableList<ApplicationData>) {
        hideProgress()

        if (list.isEmpty()) {
            // An empty first page shows the empty screen; an empty later page just ends paging.
            if (offset < 1) {
                showEmptyState()
            }
            return
        }

        // With no application for this package the user picks one from the grid.
        if (!selectMatchingApplication(list)) {
            setupActionBar()
            adapter.addAll(markSelectedApplication(list))
            showList()
        }

        // A full page means more applications may follow
        if (list.size >= pageSize) {
            adapter.enableLoadMore()
        }
        // The offset comes from the adapter's count, so it follows the rows shown rather than the
        // rows received.
        offset = adapter.itemCount
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.isEnabled = true
    }

    // Opens the application whose mobile app id is this app's package, if there is one
    private fun selectMatchingApplication(list: MutableList<ApplicationData>): Boolean {
        // The list is sorted by application_id in place, so the matching application with the
        // lowest id wins. The same sorted order also reaches the adapter when nothing matches.
        if (list.size > 1) list.sortWith(ApplicationIdComparator())
        for (applicationData in list) {
            val mobileId = applicationData.mobileAppId
            val contextPackage = mContext.packageName
            if (mobileId == contextPackage) {
                selectedApplication = applicationData
                openCategoryList()
                return true
            }
        }
        return false
    }

    override fun onError(message: String?) {
        hideProgress()
        showMessage(message)
    }

    override fun onReload() {
        // After the base class reloads, the refresh listener is attached again.
        super.onReload()
        setupSwipeRefresh()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onApplicationSelected(position: Int, applicationData: ApplicationData?) {
        // A null item clears the selection and hides continue, so continue never opens a stale
        // application.
        if (applicationData != null) {
            selectedApplication = applicationData
            setContinueButtonVisible(true)
        } else {
            selectedApplication = null
            setContinueButtonVisible(false)
        }
    }

    fun setContinueButtonVisible(isActive: Boolean) {
        view?.findViewById<AppCompatButton>(R.id.btn_applicationPage_continue)?.visibility =
            if (isActive) View.VISIBLE else View.GONE
    }

    private fun setupRecyclerView() {
        // When an application id is already saved, the introduction text is hidden.
        if (appSessionManager.getApplicationId() != null) {
            requireView().findViewById<AppCompatTextView>(R.id.tv_applicationItemPage_applicationDesc)?.visibility = View.GONE
        }
        requireView().findViewById<RecyclerView>(R.id.rv_applicationList).layoutManager = GridLayoutManager(mContext, 2)
        adapter = ApplicationListAdapter(mContext)
        // The adapter starts empty; rows arrive through addAll in onSuccess.
        adapter.setup(mContext, appSessionManager, requireView().findViewById<RecyclerView>(R.id.rv_applicationList), ArrayList())
        adapter.setCallback(this)
        requireView().findViewById<RecyclerView>(R.id.rv_applicationList).setAdapter(adapter)
    }

    private fun buildRequestData(): ApplicationRequestData =
        ApplicationRequestData(appSessionManager.user.organizationId, pageSize, offset, "android")

    override fun loadMore() {
        // Load-more is skipped until more than one item is loaded, so it cannot start before the
        // first page arrives.
        if (offset > 1) fetchApplications()
    }

    private fun showProgress() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
    }

    private fun fetchApplications() {
        showProgress()
        applicationRepository.fetchApplications(buildRequestData())
    }

    private fun markSelectedApplication(list: MutableList<ApplicationData>): MutableList<ApplicationData> {
        // The saved id is compared case-insensitively; when none is saved, the list is returned
        // with its selection flags unchanged.
        val savedAppId = AppSessionManager(context).getApplicationId()
        savedAppId?.let { selectedId ->
            for (app in list) {
                if (app.application_id.equals(selectedId, ignoreCase = true)) {
                    app.setSelected(true)
                    selectedApplication = app
                    // A saved selection shows the continue button straight away, without a tap.
                    setContinueButtonVisible(true)
                } else {
                    app.setSelected(false)
                }
            }
        }
        return list
    }

    override fun onFinished() {
        // Calls the interface's default onFinished, then treats the result as an expired session.
        super<ApplicationDataCallback>.onFinished()
        Toast.makeText(mContext, getString(R.string.ipsdk_session_expire), Toast.LENGTH_SHORT).show()
        appSessionManager.clearSession()
        // The login screen is added on top of this fragment rather than replacing it.
        addFragment(LoginFragment(), "LoginFragment")
    }

    private fun setupSwipeRefresh() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.setOnRefreshListener {
            // A refresh starts again from offset 0 with an empty adapter.
            offset = 0
            adapter.clear()
            fetchApplications()
            // The spinner is stopped at once because the progress bar shows loading instead.
            // Refresh stays off until onSuccess turns it on again, so a second pull cannot start
            // an overlapping fetch.
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.setRefreshing(false)
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.setEnabled(false)
        }
    }

    private fun showEmptyState() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.visibility = View.VISIBLE
        view?.findViewById<RecyclerView>(R.id.rv_applicationList)?.visibility = View.GONE
        view?.findViewById<AppCompatTextView>(R.id.no_application_available)?.visibility = View.GONE
        view?.findViewById<ConstraintLayout>(R.id.ipsdk_app_emtyview)?.visibility = View.VISIBLE
        // The session can hide the back-to-login button, leaving the empty screen without a way
        // back.
        if (appSessionManager.isBackToLoginHidden()) {
            view?.findViewById<AppCompatButton>(R.id.ipsdk_empty_screen_backtologin)?.visibility = View.GONE
        }
        view?.findViewById<AppCompatTextView>(R.id.tv_applicationItemPage_applicationDesc)?.visibility = View.GONE
    }

    private fun setupActionBar() {
        // The cast assumes the host is IPSDKHomeDialogActivity; a null activity skips all action
        // bar setup.
        val actionBar = (getActivity() as IPSDKHomeDialogActivity?)?.getSupportActionBar()
        actionBar?.show()
        actionBar?.setTitle("")
        // The back arrow shows only when an application was chosen before, meaning there is a
        // screen to return to.
        if (appSessionManager.getApplicationId() != null) actionBar?.setDisplayHomeAsUpEnabled(true)
        else actionBar?.setDisplayHomeAsUpEnabled(false)
        actionBar?.setDisplayShowTitleEnabled(true)
        (getActivity() as IPSDKHomeDialogActivity?)?.setToolbarTitle(mContext.getString(R.string.organization_apps_label))
        actionBar?.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.color.white))
        actionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(mContext, R.drawable.ipsdk_ic_back_arrow))
    }

    private fun showList() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.visibility = View.VISIBLE
        view?.findViewById<RecyclerView>(R.id.rv_applicationList)?.visibility = View.VISIBLE
        view?.findViewById<AppCompatTextView>(R.id.no_application_available)?.visibility = View.GONE
        view?.findViewById<ConstraintLayout>(R.id.ipsdk_app_emtyview)?.visibility = View.GONE
        // The introduction text is cleared but stays in the layout, unlike the empty state, which
        // hides it.
        view?.findViewById<AppCompatTextView>(R.id.tv_applicationItemPage_applicationDesc)?.text = ""
    }
}
