/*
 * Exposes one ImageSlideshowFragment's tourSteps as a mutable property reference, with the
 * fragment as bound receiver. The property name and JVM getter signature given to the base class
 * must match the fragment's property.
 */
package org.zenvenix.creator.feature.details.fragment

import GarroNia.OPEN_BRACE.ImageSlideshowFragment
import kotlin.jvm.internal.MutablePropertyReference0Impl
import org.zenvenix.creator.restapi.model.TourSteps

/**
 * Bound mutable reference to the given fragment's tourSteps; setting null or a non-TourSteps
 * value throws on the cast.
 */
class ImageSlideshowVisibleTourStepsReference(fragment: ImageSlideshowFragment) : MutablePropertyReference0Impl(fragment, ImageSlideshowFragment::class.java, "tourSteps", "getTourSteps()Lorg/zenvenix/creator/restapi/model/TourSteps;", 0) {
    /**
     * Reads through the receiver each time, so steps replaced on the fragment are seen at once.
     */
    public override fun get(): Any? {
        return (this.receiver as ImageSlideshowFragment).tourSteps
    }

    public override fun set(value: Any?) {
        (this.receiver as ImageSlideshowFragment).tourSteps = value as TourSteps
    }
}
