/*
 * Describes one media attachment, filled by Gson from JSON or by MediaDataSource from a SQLite
 * row, with idToot linking it to a toot.
 */
package com.ixtavel.stegodon.entity

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Media : Serializable {

    var type: String? = null
    var url: String? = null
    @SerializedName("preview_url")
    var previewUrl: String? = null
    @SerializedName("text_url")
    var textUrl: String? = null
    var id: String = ""
    var idToot:Long=0
}
