package org.zenvenix.creator.restapi.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/** adminSettings and settings are JSON texts (language settings; video slide settings). */
@Parcelize
data class Organization(
    var name: String? = null,
    var imageUrl: String? = null,
    var adminSettings: String? = null,
    var settings: String? = null
) : Parcelable
