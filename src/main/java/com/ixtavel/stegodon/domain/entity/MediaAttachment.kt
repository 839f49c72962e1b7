/*
 * Holds attachment URLs read by Gson, with snake_case keys mapped to camelCase fields and the
 * attachment's kind kept as a Type.
 */
package com.ixtavel.stegodon.domain.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class MediaAttachment(
    var url: String? = null,

    @SerializedName(value = "preview_url")
    var previewUrl: String? = null,

    @SerializedName(value = "text_url")
    var textUrl: String? = null,

    @SerializedName(value = "remote_url")
    var remoteUrl: String? = null,

    var type: Type? = null
) : Serializable{

    /**
     * The constants are lowercase so that Gson matches JSON strings to them by name.
     */
    enum class Type {
        image,
        video,
        gifv,
        audio,
        unknown
    }

}
