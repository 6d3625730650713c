package org.zenvenix.creator.feature.creator

import android.app.Dialog
import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Bound property reference to mProgressDialog, the same field HideProgressAccessor uses.
 */
class ShowProgressAccessor(
  receiver: EditStepFragment
) : MutablePropertyReference0Impl(
  receiver,
  EditStepFragment::class.java,
  "mProgressDialog",
  "getMProgressDialog()Landroid/app/Dialog;",
  0
) {
 override fun get(): Any? = (receiver as EditStepFragment).mProgressDialog
 override fun set(value: Any?) { (receiver as EditStepFragment).mProgressDialog = value as Dialog? }
}
