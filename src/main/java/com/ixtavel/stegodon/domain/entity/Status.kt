/*
 * A status as Gson reads it from the Mastodon API, with snake_case keys mapped by SerializedName.
 * It is Serializable, so it can be written with Java serialization, a reblog and its account
 * included.
 */
package com.ixtavel.stegodon.domain.entity

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.Date

class Status : Serializable {
    /**
     * Gson calls the no-argument constructor, so these defaults remain when a key is absent from
     * the JSON.
     */
    var id: String = ""
    var account: Account = Account()
    var reblog: Status? = null
    var content: String = ""
    @SerializedName("spoiler_text")
    var spoilerText: String = ""
    @SerializedName("created_at")
    var createdAt: Date = Date()
    var reblogged: Boolean = false
    var favourited: Boolean = false
    @SerializedName("reblogs_count")
    var reblogsCount: String = "0"
    @SerializedName("favourites_count")
    var favouritesCount: String = "0"
    /**
     * Mastodon mentions carry id, username, acct and url, the keys Account reads.
     */
    val mentions: List<Account>? = null
    @SerializedName("media_attachments")
    var mediaAttachments: List<MediaAttachment> = ArrayList()
    var sensitive: Boolean = false
}
