package org.zenvenix.creator.restapi.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/** video: the guide's video file. */
@Parcelize
data class TourMediaFile(var video: String? = null) : Parcelable
