package org.zenvenix.creator.feature.creator

import kotlin.jvm.internal.MutablePropertyReference0Impl
import org.zenvenix.creator.feature.uploadImage.UploadImageRepository

/**
 * Bound property reference to the receiver's imageUploadRepository; set requires an
 * UploadImageRepository or null.
 */
class ImageUploadRepositoryAccessor(
  receiver: EditStepFragment
) : MutablePropertyReference0Impl(
  receiver,
  EditStepFragment::class.java,
  "imageUploadRepository",
  "getImageUploadRepository()Lorg/zenvenix/creator/feature/uploadImage/UploadImageRepository;",
  0
) {
 override fun get(): Any? = (receiver as EditStepFragment).imageUploadRepository
 override fun set(value: Any?) { (receiver as EditStepFragment).imageUploadRepository = value as UploadImageRepository? }
}
