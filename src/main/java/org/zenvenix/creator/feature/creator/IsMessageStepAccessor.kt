package org.zenvenix.creator.feature.creator

import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Bound property reference to the receiver's stepType; set throws on non-String values.
 */
class IsMessageStepAccessor(
  receiver: EditStepFragment
) : MutablePropertyReference0Impl(
  receiver,
  EditStepFragment::class.java,
  "stepType",
  "getStepType()Ljava/lang/String;",
  0
) {
 override fun get(): Any? = (receiver as EditStepFragment).stepType
 override fun set(value: Any?) { (receiver as EditStepFragment).stepType = value as String }
}
