/*
 * Describes one media item both as a row of the Room table "media" and as a Gson-parsed JSON
 * object, with preview_url and text_url mapped to camelCase fields.
 */
package com.ixtavel.stegodon.domain.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every constructor parameter has a default, so Room and Gson can build an instance with no
 * arguments.
 */
@Entity(tableName = "media")
data class Media (
    @PrimaryKey var id: String = "",
    var type: String? = null,
    var url: String? = null,

    @SerializedName(value = "preview_url")
    var previewUrl: String? = null,

    @SerializedName(value = "text_url")
    var textUrl: String? = null,

    var idToot: Long = 0

) : Serializable
