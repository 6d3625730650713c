package org.zenvenix.creator.feature.creator

import android.view.View
import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Bound property reference to the receiver's mView; set throws on non-View values.
 */
class ViewAccessor(
  receiver: EditStepFragment
) : MutablePropertyReference0Impl(
  receiver,
  EditStepFragment::class.java,
  "mView",
  "getMView()Landroid/view/View;",
  0
) {
 override fun get(): Any? = (receiver as EditStepFragment).mView
 override fun set(value: Any?) { (receiver as EditStepFragment).mView = value as View? }
}
