/*
 * Reads and writes an EditStepFragment's progressDialog through Kotlin's property reference
 * interface.
 */
package org.zenvenix.creator.feature.creator

import android.app.Dialog
import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Bound property reference to progressDialog, the same field HideProgressAccessor uses.
 */
class ShowProgressAccessor(
  receiver: EditStepFragment
) : MutablePropertyReference0Impl(
  receiver,
  EditStepFragment::class.java,
  "progressDialog",
  "getProgressDialog()Landroid/app/Dialog;",
  0
) {
 override fun get(): Any? = (receiver as EditStepFragment).progressDialog
 /**
  * Unlike get, set rejects null: the cast to non-null Dialog throws for null or any other type.
  */
 override fun set(value: Any?) { (receiver as EditStepFragment).progressDialog = value as Dialog }
}
