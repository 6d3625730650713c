package org.zenvenix.creator.feature.creator

import androidx.appcompat.widget.AppCompatTextView
import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Bound property reference to the receiver's mTvStepTitle; set requires an AppCompatTextView or
 * null.
 */
class StepTitleAccessor(
  receiver: EditStepFragment
) : MutablePropertyReference0Impl(
  receiver,
  EditStepFragment::class.java,
  "mTvStepTitle",
  "getMTvStepTitle()Landroidx/appcompat/widget/AppCompatTextView;",
  0
) {
 override fun get(): Any? = (receiver as EditStepFragment).mTvStepTitle
 override fun set(value: Any?) { (receiver as EditStepFragment).mTvStepTitle = value as AppCompatTextView? }
}
