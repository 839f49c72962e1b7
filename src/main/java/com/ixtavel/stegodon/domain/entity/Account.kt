/*
 * Holds a user account that Gson fills from JSON. SerializedName maps snake_case and differently
 * named JSON fields onto these properties, and every property is a nullable String except locked.
 */
package com.ixtavel.stegodon.domain.entity

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Account : Serializable {
    var note: String? = null
    var avatar: String? = null
    var header: String? = null
    @SerializedName("display_name")
    var displayName: String? = null
    /**
     * The names are crossed: JSON "username" fills localUsername, while "acct" fills username.
     */
    @SerializedName("username")
    var localUsername: String? = null
    @SerializedName("acct")
    var username: String? = null
    var locked: Boolean = false
    var id: String? = null
    @SerializedName("statuses_count")
    var statusesCount: String? = null
    @SerializedName("following_count")
    var followingCount: String? = null
    @SerializedName("followers_count")
    var followersCount: String? = null
    var url: String? = null

    /**
     * Uses localUsername when displayName is null or empty. If localUsername is then null as well,
     * the !! throws.
     */
    val nameToDisplay: String
        get() = if (displayName.isNullOrEmpty()) localUsername!! else displayName!!


}
