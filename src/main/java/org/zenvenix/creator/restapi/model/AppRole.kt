package org.zenvenix.creator.restapi.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/** The role a user holds in one application. */
@Parcelize
data class AppRole(var application_id: String? = null, var role: String? = null) : Parcelable
