/*
 * Shows a bottom sheet of actions for one item of a category list and reports the chosen action to
 * its target fragment. newInstance packs the position, the list and the user into arguments.
 * setupDialog inflates the layout, rounds the sheet background and unpacks those arguments. It
 * then sets which buttons show, based on the item's published, tour and child flags and the user's
 * role. Each click adds a type code to one shared result intent that already holds the position
 * and list, calls the target fragment's onActivityResult with result code 1, and dismisses the
 * sheet.
 */
package org.zenvenix.creator.feature.categorylist.categoryBottomSheet

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.zenvenix.creator.R
import org.zenvenix.creator.restapi.model.CategoryData
import org.zenvenix.creator.restapi.model.User

class CategoryOptionBottomSheet : BottomSheetDialogFragment() {

    /**
     * Index into mCategoryDataList; it must be in range, or setupButtons throws.
     */
    private var position = 0
    private lateinit var mCategoryDataList: ArrayList<CategoryData>
    /**
     * Shared by all three buttons: position and category_list are added once, and each click adds
     * only type.
     */
    val resultIntent = Intent()
    private lateinit var mUser: User

    companion object {
        fun newInstance(
            position: Int,
            categoryDataList: ArrayList<CategoryData>,
            user: User,
        ): CategoryOptionBottomSheet {
            val categoryOptionBottomSheet = CategoryOptionBottomSheet()
            val args = Bundle()
            // These keys must match the ones read back in setupDialog.
            args.putInt("position", position)
            args.putSerializable("category_list", categoryDataList)
            args.putParcelable("user", user)
            categoryOptionBottomSheet.arguments = args
            return categoryOptionBottomSheet
        }
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        val inflatedView = View.inflate(context, R.layout.ipsdk_category_bottomsheet_layout, null)
        dialog.setContentView(inflatedView)
        dialog.window?.let {
            // The material bottom sheet container is looked up by its design id so its background
            // can be replaced with the rounded drawable.
            val bottomSheetBehaviorView = it.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout
            bottomSheetBehaviorView.setBackgroundResource(R.drawable.ip_sdk_bottom_sheet_rounded_corner)
        }

        // The !! and the casts assume the arguments came from newInstance; a sheet created without
        // them throws here.
        position = arguments?.getInt("position")!!
        mCategoryDataList = arguments?.getSerializable("category_list") as ArrayList<CategoryData>
        mUser = arguments?.getParcelable<User>("user") as User
        // Runs after the fields are filled, since it reads mCategoryDataList[position] and mUser.
        setupButtons(inflatedView)

        // These extras are added before any click can happen, so every result sent to the target
        // carries them.
        resultIntent.putExtra("position", position)
        resultIntent.putExtra("category_list", mCategoryDataList)
    }

    private fun setupButtons(contentView: View) {

        when {
            // A published item hides edit and delete. A value other than "0" or "1" leaves every
            // button as the layout defines it.
            mCategoryDataList[position].is_published == "1" -> {
                contentView.findViewById<AppCompatTextView>(R.id.button_edit)?.visibility = View.GONE
                contentView.findViewById<AppCompatTextView>(R.id.button_delete)?.visibility = View.GONE
            }
            mCategoryDataList[position].is_published == "0" -> {
                contentView.findViewById<AppCompatTextView>(R.id.button_edit)?.visibility =
                    View.VISIBLE
                // For an unpublished item, an owner always gets delete and also gets publish when
                // has_tour or has_child is "1". For example, has_child "1" with role "owner" shows
                // edit, delete and publish. A non-owner sees edit but not delete.
                when {
                    (mCategoryDataList[position].has_tour == "1" || mCategoryDataList[position].has_child == "1")
                            && mUser.role == "owner" -> {
                        contentView.findViewById<AppCompatTextView>(R.id.button_delete)?.visibility =
                            View.VISIBLE
                        contentView.findViewById<AppCompatTextView>(R.id.button_publish)?.visibility =
                            View.VISIBLE
                    }
                    mUser.role == "owner" -> {
                        contentView.findViewById<AppCompatTextView>(R.id.button_delete)?.visibility =
                            View.VISIBLE
                    }
                    else -> {
                        contentView.findViewById<AppCompatTextView>(R.id.button_delete)?.visibility =
                            View.GONE
                    }
                }
            }
        }
        // The "type" extra tells the target fragment which action was chosen: 4 edit, 3 delete, 2 publish
        contentView.findViewById<AppCompatTextView>(R.id.button_edit)?.setOnClickListener {
            // The target tells actions apart by this type. With no target fragment, the choice is
            // dropped but the sheet still dismisses.
            resultIntent.putExtra("type", 4)
                targetFragment?.onActivityResult(
                    targetRequestCode,
                    1,
                    resultIntent
                )
                dismiss()
        }
        contentView.findViewById<AppCompatTextView>(R.id.button_delete)?.setOnClickListener {
            // Delete uses type 3 with the same request code and result code 1 as the other
            // buttons.
            resultIntent.putExtra("type", 3)
            targetFragment?.onActivityResult(
                targetRequestCode,
                1,
                resultIntent
            )
            dismiss()
        }
        contentView.findViewById<AppCompatTextView>(R.id.button_publish)?.setOnClickListener {
            // Publish uses type 2; this button is made visible only in the owner case with a tour
            // or child.
            resultIntent.putExtra("type", 2)
            targetFragment?.onActivityResult(
                targetRequestCode,
                1,
                resultIntent
            )
            dismiss()
        }
    }

    /**
     * Adds nothing beyond the superclass behaviour.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
