package org.zenvenix.creator.restapi.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import java.io.Serializable

/** Flags and counts are numeric texts: is_published, has_child, has_tour are "0"/"1". */
@Parcelize
data class CategoryData(
    var category_id: String = "",
    var parent_id: String? = null,
    var category_title: String? = null,
    var category_description: String? = null,
    var is_published: String? = null,
    var has_child: String? = null,
    var has_tour: String? = null,
    var total_publish_tour: String? = null,
    var total_unpublish_tour: String? = null,
    var total_sub_category: String? = null
) : Parcelable, Serializable
