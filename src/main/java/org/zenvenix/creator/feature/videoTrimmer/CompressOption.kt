/*
 * Parcelable compression settings where frame rate defaults to 30 and the rest to 0; the extra
 * constructors set only bitrate, or frame rate and bitrate.
 */
package org.zenvenix.creator.feature.videoTrimmer

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class CompressOption(var frameRate: Int = 30, var bitRate: Int = 0, var width: Int = 0, var height: Int = 0) : Parcelable {

    constructor(bitRate: Int) : this() {
        this.bitRate = bitRate
    }

    constructor(frameRate: Int, bitRate: Int) : this() {
        this.frameRate = frameRate
        this.bitRate = bitRate
    }
}
