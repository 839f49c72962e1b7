/*
 * Holds follow, block, mute and request flags for an id; JSON keys that are missing leave them
 * false.
 */
package com.ixtavel.stegodon.domain.entity

import com.google.gson.annotations.SerializedName

data class Relationship(
    var id: String? = null,
    var following: Boolean = false,

    @SerializedName("followed_by")
    var followedBy: Boolean = false,

    var blocking: Boolean = false,
    var muting: Boolean = false,
    var requested: Boolean = false

)
