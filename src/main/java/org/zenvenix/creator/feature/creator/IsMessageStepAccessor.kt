package org.zenvenix.creator.feature.creator

import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Bound property reference to the receiver's mStepType; set throws on non-String values.
 */
class IsMessageStepAccessor(
  receiver: EditStepFragment
) : MutablePropertyReference0Impl(
  receiver,
  EditStepFragment::class.java,
  "mStepType",
  "getMStepType()Ljava/lang/String;",
  0
) {
 override fun get(): Any? = (receiver as EditStepFragment).mStepType
 override fun set(value: Any?) { (receiver as EditStepFragment).mStepType = value as String? }
}
