/*
 * A bound, mutable reference to the fragment's stepDataRepository property. It is named for
 * reflection by its JVM getter signature, and its accessors go straight to the field.
 */
package org.zenvenix.creator.feature.tooltip.view

import kotlin.jvm.internal.MutablePropertyReference0Impl
import org.zenvenix.creator.feature.postStep.StepDataRepository

/** Bound reference to the fragment's stepDataRepository property. */
class StepDataRepositoryPropertyReference(fragment: CreateToolTipStepFragment) :
    MutablePropertyReference0Impl(
        fragment,
        CreateToolTipStepFragment::class.java,
        "stepDataRepository",
        "getStepDataRepository()Lorg/zenvenix/creator/feature/postStep/StepDataRepository;",
        0
    ) {
    /**
     * Reads the field on each call, so it may return null.
     */
    override fun get(): Any? {
        return (receiver as CreateToolTipStepFragment).stepDataRepository
    }

    /**
     * Null is accepted. Any type other than StepDataRepository makes the cast throw.
     */
    override fun set(value: Any?) {
        (receiver as CreateToolTipStepFragment).stepDataRepository = value as StepDataRepository?
    }
}
