package org.zenvenix.creator.feature.creator

import androidx.appcompat.widget.AppCompatTextView
import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Bound property reference to the receiver's tvStepTitle; set requires an AppCompatTextView or
 * null.
 */
class StepTitleAccessor(
  receiver: EditStepFragment
) : MutablePropertyReference0Impl(
  receiver,
  EditStepFragment::class.java,
  "tvStepTitle",
  "getTvStepTitle()Landroidx/appcompat/widget/AppCompatTextView;",
  0
) {
 override fun get(): Any? = (receiver as EditStepFragment).tvStepTitle
 override fun set(value: Any?) { (receiver as EditStepFragment).tvStepTitle = value as AppCompatTextView? }
}
