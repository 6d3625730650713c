/*
 * Holds one tour record as a flat set of mutable properties, with its ordered step and media-file
 * lists nested inside. Only tour_id is numeric; flags, counts and dates are kept as strings, so
 * callers must parse them. Parcelize writes the parcelling code, so a tour can travel between
 * Android components.
 */
package org.zenvenix.creator.restapi.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import kotlin.jvm.JvmField

/**
 * Parcelize serializes the primary-constructor properties, so a property moved into the class body
 * would not survive parcelling. Every property type, including the list elements, must be one the
 * plugin can write. The JvmField properties show to Java as public fields instead of getters and
 * setters.
 */
@Parcelize
data class TourPostTour(
                        @JvmField
                        var tour_id: Int,
                        var category_id: String,
                        var user_id: String,
                        var organization_id: String,
                        var tour_title: String,
                        var tour_description: String,
                        var tour_image: String,
                        var tour_thumbnail: String,
                        var tour_type: String,
                        var tour_settings: String,
                        var tour_url: String,
                        var tour_order: String,
                        var is_private: String,
                        @JvmField
                        var is_published: String,
                        var is_active: String,
                        var creation_date: String,
                        var modification_date: String,
                        @JvmField
                        var application_id: String,
                        var is_locked: String,
                        var creator_id: String,
                        var image_path: String,
                        var thumbnail_path: String,
                        var user_first_name: String,
                        var user_last_name: String,
                        var user_email: String,
                        var category_title: String,
                        var step_count: String,
                        var image_url: String,
                        var thumbnail_url: String,
                        var type: String,
                        var app_name: String,

                        @JvmField
                        var steps: List<TourSteps>,
                        @JvmField
                        var media_files: List<TourMediaFile>,
                        var keywords: String
                        )
    : Parcelable
