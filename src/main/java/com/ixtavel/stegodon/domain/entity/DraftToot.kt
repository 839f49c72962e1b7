/*
 * Room row for an unsent post; id 0 lets Room assign the key on insert, and replyTo serializes
 * under JSON name reply_to.
 */
package com.ixtavel.stegodon.domain.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

@Entity(tableName = "draft_toot")
data class DraftToot(@PrimaryKey(autoGenerate = true) var id: Int = 0,
        var text: String? = null,
        @SerializedName("reply_to") var replyTo: String = "",
        var isNsfw: Boolean = false,
        var isSc: Boolean = false,
        var spoiler: String? = null,
        var medias: List<Media> = ArrayList())
