/*
 * Reads and writes an EditStepFragment's uploadImageRepository through Kotlin's bound mutable
 * property reference interface, passing the field name and JVM getter signature to the base.
 */
package org.zenvenix.creator.feature.creator

import kotlin.jvm.internal.MutablePropertyReference0Impl
import org.zenvenix.creator.feature.uploadImage.UploadImageRepository

/**
 * Bound property reference to the receiver's uploadImageRepository; set requires an
 * UploadImageRepository or null.
 */
class ImageUploadRepositoryAccessor(
  receiver: EditStepFragment
) : MutablePropertyReference0Impl(
  receiver,
  EditStepFragment::class.java,
  "uploadImageRepository",
  "getUploadImageRepository()Lorg/zenvenix/creator/feature/uploadImage/UploadImageRepository;",
  0
) {
 /**
  * Each get reads the live field, so later assignments on the fragment show through.
  */
 override fun get(): Any? = (receiver as EditStepFragment).uploadImageRepository
 override fun set(value: Any?) { (receiver as EditStepFragment).uploadImageRepository = value as UploadImageRepository? }
}
