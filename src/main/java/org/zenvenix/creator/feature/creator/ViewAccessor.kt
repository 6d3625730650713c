package org.zenvenix.creator.feature.creator

import android.view.View
import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Bound property reference to the receiver's rootView; set throws on non-View values.
 */
class ViewAccessor(
  receiver: EditStepFragment
) : MutablePropertyReference0Impl(
  receiver,
  EditStepFragment::class.java,
  "rootView",
  "getRootView()Landroid/view/View;",
  0
) {
 override fun get(): Any? = (receiver as EditStepFragment).rootView
 override fun set(value: Any?) { (receiver as EditStepFragment).rootView = value as View? }
}
