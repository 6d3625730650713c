/*
 * Mutable Parcelable holder of the input and output paths, time range in milliseconds and options
 * for one trim; every field has a default, so any subset can be given.
 */
package org.zenvenix.creator.feature.videoTrimmer

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class TrimVideoOptions(
    var inputPath: String? = null,
    var outputPath: String? = null,
    var trimType: TrimType? = TrimType.DEFAULT,
    var startMs: Long = 0,
    var endMs: Long = 0,
    var autoPlay: Boolean = false,
    var segments: LongArray? = null,
    var compressOption: CompressOption? = null
) : Parcelable
