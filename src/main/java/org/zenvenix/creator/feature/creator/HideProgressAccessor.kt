package org.zenvenix.creator.feature.creator

import android.app.Dialog
import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Bound property reference to the receiver's progressDialog; get and set act on that field.
 */
class HideProgressAccessor(
  receiver: EditStepFragment
) : MutablePropertyReference0Impl(
  receiver,
  EditStepFragment::class.java,
  "progressDialog",
  "getProgressDialog()Landroid/app/Dialog;",
  0
) {
 override fun get(): Any? = (receiver as EditStepFragment).progressDialog
 override fun set(value: Any?) { (receiver as EditStepFragment).progressDialog = value as Dialog }
}
