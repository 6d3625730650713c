package org.zenvenix.creator.feature.videoTrimmer

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Fields a constructor does not take keep their defaults: frameRate 30, and 0 for the rest.
 */
@Parcelize
class CompressOption() : Parcelable {
    var frameRate = 30
    var bitRate = 0
    var width = 0
    var height = 0

    constructor(bitRate: Int) : this() {
        this.bitRate = bitRate
    }

    constructor(frameRate: Int, bitRate: Int) : this() {
        this.frameRate = frameRate
        this.bitRate = bitRate
    }

    constructor(frameRate: Int, bitRate: Int, width: Int, height: Int) : this() {
        this.frameRate = frameRate
        this.bitRate = bitRate
        this.width = width
        this.height = height
    }
}
