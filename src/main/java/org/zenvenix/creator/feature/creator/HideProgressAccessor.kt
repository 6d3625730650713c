package org.zenvenix.creator.feature.creator

import android.app.Dialog
import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Bound property reference to the receiver's mProgressDialog; get and set act on that field.
 */
class HideProgressAccessor(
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
