/*
 * Shows a title and description form that either posts a new category under a parent or, when
 * opened with is_from_edit, edits the given CategoryData. The two newInstance overloads fill
 * different arguments: create gives parent_id and parent_title, while edit gives position,
 * category_data and is_from_edit. Submit checks network, then a non-blank title, then disables
 * itself and calls one of two repositories. They answer through onCategoryCreated, onSuccess or
 * onError, and both successes broadcast and pop the screen.
 */
package org.zenvenix.creator.feature.postCategory.view

import GarroNia.OPEN_BRACE.AppUtil
import GarroNia.OPEN_BRACE.BaseFragment
import GarroNia.OPEN_BRACE.CategoryEditCallback
import GarroNia.OPEN_BRACE.CategoryCreateCallback
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import org.zenvenix.creator.R
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.feature.postCategory.CategoryDataRepository
import org.zenvenix.creator.feature.postCategory.CategoryEditRepository
import org.zenvenix.creator.restapi.model.CategoryData
import org.zenvenix.creator.restapi.model.CategoryPostApiResponse
import org.zenvenix.creator.restapi.model.CategoryPostBody
import org.zenvenix.creator.restapi.model.EditCategoryBody
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.creator.util.CommonUtil

/**
 * Creates a category under a parent, or edits one. The category lists hear of the result through
 * "add_category_list" (they reload) or "update_category_list" (the parent's list replaces the row).
 */
class IPSDKCreateCategoryFragment : BaseFragment(), CategoryCreateCallback, CategoryEditCallback {

    companion object {
        /**
         * Create mode: no category data, so the form starts empty and submit posts a new category.
         */
        fun newInstance(parentCategoryId: String, parentTitle: String): IPSDKCreateCategoryFragment {
            val fragment = IPSDKCreateCategoryFragment()
            val args = Bundle()
            args.putString("parent_id", parentCategoryId)
            args.putString("parent_title", parentTitle)
            fragment.arguments = args
            return fragment
        }

        /**
         * Edit mode: the form is prefilled from categoryData and submit sends an edit.
         */
        fun newInstance(position: Int, categoryData: CategoryData, isFromEdit: Boolean): IPSDKCreateCategoryFragment {
            val fragment = IPSDKCreateCategoryFragment()
            val args = Bundle()
            args.putInt("position", position)
            args.putParcelable("category_data", categoryData)
            args.putBoolean("is_from_edit", isFromEdit)
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var mContext: Context
    private lateinit var categoryDataRepository: CategoryDataRepository
    private lateinit var categoryEditRepository: CategoryEditRepository
    private var parentId: String? = null
    private var categoryData: CategoryData? = null
    private var isFromEdit = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        parentId = arguments?.getString("parent_id")
        // A missing flag means create mode.
        isFromEdit = arguments?.getBoolean("is_from_edit") ?: false
        categoryData = arguments?.getParcelable("category_data")
        mContext = requireActivity()
        // Both repositories report back to this fragment, which implements the create and the edit
        // callback interfaces.
        categoryDataRepository = CategoryDataRepository(mContext)
        categoryDataRepository.setResponseInterface(this)
        categoryEditRepository = CategoryEditRepository(mContext)
        categoryEditRepository.setResponseInterface(this)
        return inflater.inflate(R.layout.ipsdk_create_category_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val titleField = view.findViewById<AppCompatEditText>(R.id.edt_createCategory_title)
        val descField = view.findViewById<AppCompatEditText>(R.id.edt_createCategory_desc)
        val submit = view.findViewById<AppCompatButton>(R.id.btn_createCategory_submit)
        // In edit mode the fields start with the current title and description, and the button
        // reads update.
        if (isFromEdit) {
            titleField.setText(categoryData?.category_title)
            descField.setText(categoryData?.category_description)
            submit.text = getString(R.string.ipsdk_update)
        }
        setupActionBar()
        submit.setOnClickListener {
            CommonUtil.hideKeyboard(mContext, it)
            // Input is trimmed, so a title of only spaces counts as empty and gets the
            // required-title alert.
            val title = titleField.text.toString().trim()
            val description = descField.text.toString().trim()
            // Network is checked before the title, so an offline user sees the connection alert
            // first.
            if (!AppUtil.isNetworkAvailable(mContext)) {
                CommonUtil.showOkAlert(mContext, getString(R.string.no_internet_message))
            } else if (title.isEmpty()) {
                CommonUtil.showOkAlert(mContext, getString(R.string.ipsdk_require_category_title))
            } else {
                // Progress also disables the submit button, so a second tap cannot send the
                // request twice while it is running.
                showProgress(true)
                val category = categoryData
                // Editing needs both the flag and the data; the flag without data falls through to
                // create.
                if (isFromEdit && category != null) {
                    categoryEditRepository.editCategory(EditCategoryBody(category.category_id.toString(), title, description))
                } else {
                    val applicationId = AppSessionManager(mContext).applicationId.toString()
                    // A missing parent id is sent as "0".
                    categoryDataRepository.postCategory(CategoryPostBody(applicationId, parentId ?: "0", title, description))
                }
            }
        }
    }

    private fun setupActionBar() {
        val activity = activity as IPSDKHomeDialogActivity?
        val actionBar = activity?.supportActionBar
        actionBar?.show()
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(mContext, R.drawable.ipsdk_ic_back_arrow))
        activity?.setToolbarTitle(getString(if (isFromEdit) R.string.ipsdk_edit_category else R.string.ipsdk_create_category))
    }

    private fun showProgress(show: Boolean) {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = if (show) View.VISIBLE else View.GONE
        view?.findViewById<AppCompatButton>(R.id.btn_createCategory_submit)?.isEnabled = !show
    }

    private fun closeScreen() {
        // The isAdded check keeps requireActivity from throwing if the answer arrives after the
        // fragment is detached.
        if (isAdded) {
            requireActivity().supportFragmentManager.popBackStackImmediate()
        }
    }

    // A new category: every list reloads, so the parent also shows its new child count
    override fun onCategoryCreated(response: CategoryPostApiResponse) {
        showProgress(false)
        AppUtil.sendLocalBroadcast(mContext, Intent("add_category_list"))
        closeScreen()
    }

    // An edited category: the list showing its siblings (categoryId == parent_id) replaces the row
    override fun onSuccess(response: CategoryPostApiResponse) {
        // The title and description are read again from the fields and written into the same
        // CategoryData object before it is broadcast.
        showProgress(false)
        categoryData?.let {
            it.category_title = view?.findViewById<AppCompatEditText>(R.id.edt_createCategory_title)?.text.toString().trim()
            it.category_description = view?.findViewById<AppCompatEditText>(R.id.edt_createCategory_desc)?.text.toString().trim()
            // The cast picks the Parcelable overload of putExtra for the category.
            AppUtil.sendLocalBroadcast(mContext, Intent("update_category_list")
                .putExtra("parent_id", it.parent_id)
                .putExtra("update_category_data", it as Parcelable))
        }
        closeScreen()
    }

    override fun onError(message: String?) {
        // The screen stays open with the button enabled again, so the user can retry.
        showProgress(false)
        showError(message)
    }
}
