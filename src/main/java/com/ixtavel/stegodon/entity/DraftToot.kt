/*
 * Holds an unsent post's text, spoiler, media, flags and reply target as one Serializable object.
 */
package com.ixtavel.stegodon.entity

import java.io.Serializable

class DraftToot : Serializable {
    var spoiler: String? = null
    var text: String? = null
    var medias: List<Media> = ArrayList()
    var id: Int = 0
    var isNsfw = false
    var isSc = false
    var reply_to: String? = null

}
