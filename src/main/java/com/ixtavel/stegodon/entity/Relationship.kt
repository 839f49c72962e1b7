/*
 * Holds follow, block, mute and request flags for one account id, read from JSON; absent booleans
 * keep false.
 */
package com.ixtavel.stegodon.entity

import com.google.gson.annotations.SerializedName

class Relationship {
    var id: String? = null
    @SerializedName("followed_by")
    var followedBy: Boolean = false
    var blocking: Boolean = false
    var muting: Boolean = false
    var following: Boolean = false
    var requested: Boolean = false
}
