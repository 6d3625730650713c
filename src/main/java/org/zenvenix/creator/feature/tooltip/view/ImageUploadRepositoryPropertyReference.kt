/*
 * A bound, mutable reference to the fragment's imageUploadRepository property. The name and JVM
 * getter signature identify the property for reflection, while get and set go straight to the
 * field.
 */
package org.zenvenix.creator.feature.tooltip.view

import kotlin.jvm.internal.MutablePropertyReference0Impl
import org.zenvenix.creator.feature.uploadImage.UploadImageRepository

/** Bound reference to the fragment's imageUploadRepository property. */
class ImageUploadRepositoryPropertyReference(fragment: CreateToolTipStepFragment) :
    MutablePropertyReference0Impl(
        fragment,
        CreateToolTipStepFragment::class.java,
        "imageUploadRepository",
        "getImageUploadRepository()Lorg/zenvenix/creator/feature/uploadImage/UploadImageRepository;",
        0
    ) {
    /**
     * Reads the field on each call, so it may return null.
     */
    override fun get(): Any? {
        return (receiver as CreateToolTipStepFragment).imageUploadRepository
    }

    /**
     * Null is accepted. Any other type than UploadImageRepository makes the cast throw.
     */
    override fun set(value: Any?) {
        (receiver as CreateToolTipStepFragment).imageUploadRepository = value as UploadImageRepository?
    }
}
