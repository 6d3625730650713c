/*
 * Shows a bottom sheet of actions for one tour and passes the chosen action back to the fragment
 * that opened it. newInstance packs a position, a tour and a user into the arguments. setupDialog
 * inflates the layout, reads those arguments back, puts position and tour into the shared intent,
 * then calls updateButtons. updateButtons picks which buttons show from the user's role and id and
 * the tour's lock flag, publish flag and step count, and wires the click listeners. Each of the
 * four action clicks adds a "type" extra to the shared intent, hands it to the target fragment's
 * onActivityResult, and dismisses the sheet.
 */
package org.zenvenix.creator.feature.guide.guideBottomSheet

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.zenvenix.creator.R
import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.restapi.model.User
import org.zenvenix.creator.util.CommonUtil

class GuideBottomSheet : BottomSheetDialogFragment() {
    /**
     * One intent instance is reused for every callback: position and tour go in once during
     * setupDialog, and "type" is overwritten on each click.
     */
    private val intent = Intent()
    private var rootView: View? = null
    /**
     * Set only in setupDialog from the arguments; updateButtons reads both, so it must not run
     * before setupDialog.
     */
    private lateinit var mTour: TourPostTour
    private lateinit var mUser: User
    private var stepCount = 0
    private lateinit var mContext: Context
    private var position = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        mContext = requireContext()
        // Inflated with a null parent and kept in rootView so the button lookups in the helpers
        // below find their views; each lookup does nothing while rootView is null.
        rootView = View.inflate(context, R.layout.ipsdk_tour_bottomsheet_layout, null)
        rootView?.let { dialog.setContentView(it) }
        val window = dialog.window
        if (window != null) {
            // design_bottom_sheet is the Material bottom sheet container, so the rounded-corner
            // drawable styles the sheet itself rather than the inflated content.
            val bottomSheet = window.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout
            bottomSheet.setBackgroundResource(R.drawable.ip_sdk_bottom_sheet_rounded_corner)
        }
        // The arguments must carry all three keys written by newInstance; a missing bundle throws
        // at the !!, and a missing parcelable fails the cast on the next lines.
        position = arguments?.getInt("position")!!
        mTour = arguments?.getParcelable<TourPostTour>("tour") as TourPostTour
        mUser = arguments?.getParcelable<User>("user") as User
        intent.putExtra("position", position)
        intent.putExtra("tour", mTour)
        // Runs last so that mTour, mUser and rootView are all set before the buttons are chosen.
        updateButtons()
    }

    private fun updateButtons() {
        // The publish button starts with the publish icon; only the owner-and-published branch
        // below swaps it for the unpublish icon and text.
        val publishIcon = ContextCompat.getDrawable(requireActivity(), R.drawable.ipsdk_ic_publish_icon)
        rootView?.findViewById<AppCompatTextView>(R.id.button_publish)?.setCompoundDrawablesWithIntrinsicBounds(publishIcon, null, null, null)
        stepCount = mTour.step_count.toInt()
        // Branches are tested in order and the first match wins, so each broader check only sees
        // cases the narrower ones above missed. Flags are compared as the strings "0" and "1".
        // Example: owner, is_locked "1", is_published "0", 3 steps, same user id gives the second
        // branch with all four actions; the same with a different user id gives the third branch,
        // with only publish and unlock.
        if (mUser.role == "creator" && mTour.is_locked == "1" && mTour.is_published == "0" && stepCount > 0 && mUser.userId != mTour.user_id) {
            updateEditButton(false)
            updatePublishButton(false)
            updateUnlockButton(false)
            updateDeleteButton(false)
            updateCancelButton(true)
        } else if (mUser.role == "owner" && mTour.is_locked == "1" && mTour.is_published == "0" && stepCount > 0 && mUser.userId == mTour.user_id) {
            updateEditButton(true)
            updatePublishButton(true)
            updateUnlockButton(true)
            updateDeleteButton(true)
            updateCancelButton(true)
        } else if (mUser.role == "owner" && mTour.is_locked == "1" && mTour.is_published == "0" && stepCount > 0) {
            updateEditButton(false)
            updatePublishButton(true)
            updateUnlockButton(true)
            updateDeleteButton(false)
            updateCancelButton(true)
        } else if (mUser.role == "owner" && mTour.is_locked == "0" && mTour.is_published == "0" && stepCount > 0) {
            updateEditButton(true)
            updatePublishButton(true)
            updateUnlockButton(false)
            updateDeleteButton(true)
            updateCancelButton(true)
        } else if (mTour.is_locked == "1" && mTour.is_published == "0" && mUser.userId == mTour.user_id) {
            updateEditButton(true)
            updatePublishButton(false)
            updateUnlockButton(true)
            updateDeleteButton(false)
            updateCancelButton(true)
        } else if (mTour.is_locked == "1" && mTour.is_published == "0") {
            updateEditButton(false)
            updatePublishButton(false)
            updateUnlockButton(true)
            updateDeleteButton(false)
            updateCancelButton(true)
        } else if (mTour.is_locked == "0" && mTour.is_published == "0") {
            updateEditButton(true)
            updatePublishButton(false)
            updateUnlockButton(false)
            updateDeleteButton(true)
            updateCancelButton(true)
        } else if (mUser.role == "owner" && mTour.is_locked == "0" && mTour.is_published == "1") {
            // Only here is the publish button relabelled as unpublish; its click still sends type
            // 2 either way.
            val icon = ContextCompat.getDrawable(requireActivity(), R.drawable.icsdk_ic_unpublished_inactive)
            rootView?.findViewById<AppCompatTextView>(R.id.button_publish)?.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
            rootView?.findViewById<AppCompatTextView>(R.id.button_publish)?.text = resources.getString(R.string.unpublish)
            updateEditButton(false)
            updatePublishButton(true)
            updateUnlockButton(false)
            updateDeleteButton(false)
            updateCancelButton(true)
        } else if (stepCount == 0) {
            CommonUtil.instance.showToastAndLog(mContext, resources.getString(R.string.ipsdk_no_step_in_this_guide), "")
        } else {
            updateEditButton(false)
            updatePublishButton(false)
            updateUnlockButton(false)
            updateDeleteButton(false)
            updateCancelButton(true)
            dismiss()
        }
        // "type" tells the target fragment which action was chosen: 4 unlock, 3 edit, 2 publish, 1 delete
        rootView?.findViewById<AppCompatTextView>(R.id.button_unlock)?.setOnClickListener {
            getIntent().putExtra("type", 4)
            // Result code 1 goes with every action; the request code is the one given when the
            // target fragment was set.
            targetFragment?.onActivityResult(targetRequestCode, 1, getIntent())
            dismiss()
        }
        rootView?.findViewById<AppCompatTextView>(R.id.button_edit)?.setOnClickListener {
            getIntent().putExtra("type", 3)
            targetFragment?.onActivityResult(targetRequestCode, 1, getIntent())
            dismiss()
        }
        rootView?.findViewById<AppCompatTextView>(R.id.button_publish)?.setOnClickListener {
            getIntent().putExtra("type", 2)
            targetFragment?.onActivityResult(targetRequestCode, 1, getIntent())
            dismiss()
        }
        rootView?.findViewById<AppCompatTextView>(R.id.button_delete)?.setOnClickListener {
            getIntent().putExtra("type", 1)
            targetFragment?.onActivityResult(targetRequestCode, 1, getIntent())
            dismiss()
        }
        rootView?.findViewById<AppCompatTextView>(R.id.button_cancel)?.setOnClickListener {
            dismiss()
        }
    }

    /**
     * Hiding also hides the unlock divider, but showing leaves the divider as it already is. The
     * publish and edit helpers work the same way, while updateDeleteButton shows and hides its
     * divider together with the button.
     */
    private fun updateUnlockButton(visible: Boolean) {
        if (visible) {
            rootView?.findViewById<AppCompatTextView>(R.id.button_unlock)?.visibility = View.VISIBLE
        } else {
            rootView?.findViewById<AppCompatTextView>(R.id.button_unlock)?.visibility = View.GONE
            rootView?.findViewById<View>(R.id.view_unlockDivider)?.visibility = View.GONE
        }
    }

    private fun updatePublishButton(visible: Boolean) {
        if (visible) {
            rootView?.findViewById<AppCompatTextView>(R.id.button_publish)?.visibility = View.VISIBLE
        } else {
            rootView?.findViewById<AppCompatTextView>(R.id.button_publish)?.visibility = View.GONE
            rootView?.findViewById<View>(R.id.view_publishDivider)?.visibility = View.GONE
        }
    }

    private fun updateEditButton(visible: Boolean) {
        if (visible) {
            rootView?.findViewById<AppCompatTextView>(R.id.button_edit)?.visibility = View.VISIBLE
        } else {
            rootView?.findViewById<AppCompatTextView>(R.id.button_edit)?.visibility = View.GONE
            rootView?.findViewById<View>(R.id.view_editDivider)?.visibility = View.GONE
        }
    }

    private fun updateDeleteButton(visible: Boolean) {
        if (visible) {
            rootView?.findViewById<AppCompatTextView>(R.id.button_delete)?.visibility = View.VISIBLE
            rootView?.findViewById<View>(R.id.view_deleteDivider)?.visibility = View.VISIBLE
        } else {
            rootView?.findViewById<AppCompatTextView>(R.id.button_delete)?.visibility = View.GONE
            rootView?.findViewById<View>(R.id.view_deleteDivider)?.visibility = View.GONE
        }
    }

    // The cancel button is hidden in both cases
    private fun updateCancelButton(visible: Boolean) {
        if (visible) {
            rootView?.findViewById<AppCompatTextView>(R.id.button_cancel)?.visibility = View.GONE
        } else {
            rootView?.findViewById<AppCompatTextView>(R.id.button_cancel)?.visibility = View.GONE
        }
    }

    /**
     * Returns the shared intent itself, so its "type" extra reflects the last click.
     */
    fun getIntent(): Intent {
        return intent
    }

    companion object {
        /**
         * The keys here must match the ones read in setupDialog. Passing values as arguments
         * rather than as constructor parameters lets the framework recreate the fragment with
         * them.
         */
        fun newInstance(context: Context, position: Int, tour: TourPostTour, user: User): GuideBottomSheet {
            val fragment = GuideBottomSheet()
            val args = Bundle()
            args.putInt("position", position)
            args.putParcelable("tour", tour)
            args.putParcelable("user", user)
            fragment.setArguments(args)
            return fragment
        }
    }
}
