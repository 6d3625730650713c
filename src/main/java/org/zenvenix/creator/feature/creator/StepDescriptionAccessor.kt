package org.zenvenix.creator.feature.creator

import androidx.appcompat.widget.AppCompatTextView
import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Bound property reference to the receiver's mTvStepDiscription; set requires an AppCompatTextView
 * or null.
 */
class StepDescriptionAccessor(
  receiver: EditStepFragment
) : MutablePropertyReference0Impl(
  receiver,
  EditStepFragment::class.java,
  "mTvStepDiscription",
  "getMTvStepDiscription()Landroidx/appcompat/widget/AppCompatTextView;",
  0
) {
 override fun get(): Any? = (receiver as EditStepFragment).mTvStepDiscription
 override fun set(value: Any?) { (receiver as EditStepFragment).mTvStepDiscription = value as AppCompatTextView? }
}
