/*
 * Signed-in user, kept in the session and passed between screens as a Parcelable. Tokens and the
 * CDN signature are @JvmField fields with hand-written accessors. getAppRole falls back to
 * original_role when app_roles is null, has no entry for the application, or the entry's role is
 * null. With roles [a1: editor], a1 gives editor and a2 gives original_role.
 */
package org.zenvenix.creator.restapi.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * The signed-in user. role is the role in use (player mode sets "user"), original_role the one
 * given at login; app_roles lists the role held in each application.
 */
@Parcelize
data class User(
    var userId: String? = null,
    var userKey: String? = null,
    var firstName: String? = null,
    var lastName: String? = null,
    var userEmail: String? = null,
    var imageUrl: String? = null,
    var organizationId: String = "",
    var organization: Organization = Organization(),
    var role: String? = null,
    var original_role: String? = null,
    var app_roles: List<AppRole>? = null,
    @JvmField
    var accesstoken: String? = null,
    @JvmField
    var refreshtoken: String? = null,
    @JvmField
    var cdnSignature: String? = null
) : Parcelable {

    /** The role held in the given application, else the role given at login. */
    fun getAppRole(applicationId: String?): String? =
        app_roles?.firstOrNull { it.application_id == applicationId }?.role ?: original_role

    fun getAccesstoken() = accesstoken

    /**
     * Changes only this object; AppSessionManager.setUser must store it for the session to keep
     * the token.
     */
    fun setAccesstoken(token: String?) {
        accesstoken = token
    }

    fun getRefreshtoken() = refreshtoken

    fun setRefreshtoken(token: String?) {
        refreshtoken = token
    }

    fun getCdnSignature() = cdnSignature
}
