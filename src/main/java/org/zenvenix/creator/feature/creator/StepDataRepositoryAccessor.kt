/*
 * Lets code read and replace an EditStepFragment's stepDataRepository through a bound mutable
 * property reference whose name and getter signature match that field.
 */
package org.zenvenix.creator.feature.creator

import kotlin.jvm.internal.MutablePropertyReference0Impl
import org.zenvenix.creator.feature.postStep.StepDataRepository

class StepDataRepositoryAccessor(
 receiver: EditStepFragment
) : MutablePropertyReference0Impl(
 receiver,
 EditStepFragment::class.java,
 "stepDataRepository",
 "getStepDataRepository()Lorg/zenvenix/creator/feature/postStep/StepDataRepository;",
 0
) {
 override fun get(): Any? = (receiver as EditStepFragment).stepDataRepository
 /**
  * Null is accepted and stored; any value that is not a StepDataRepository fails the cast.
  */
 override fun set(value: Any?) { (receiver as EditStepFragment).stepDataRepository = value as StepDataRepository? }
}
