package org.zenvenix.creator.feature.creator

import androidx.appcompat.widget.AppCompatTextView
import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Bound property reference to the receiver's tvStepDescription; set requires an AppCompatTextView
 * or null.
 */
class StepDescriptionAccessor(
  receiver: EditStepFragment
) : MutablePropertyReference0Impl(
  receiver,
  EditStepFragment::class.java,
  "tvStepDescription",
  "getTvStepDescription()Landroidx/appcompat/widget/AppCompatTextView;",
  0
) {
 override fun get(): Any? = (receiver as EditStepFragment).tvStepDescription
 override fun set(value: Any?) { (receiver as EditStepFragment).tvStepDescription = value as AppCompatTextView? }
}
