/*
 * Holds Mastodon REST path fragments and query-string pieces that are joined by concatenation into
 * request URLs, for example ACCOUNT + "42" + ACCOUNT_FOLLOW gives "/api/v1/accounts/42/follow".
 */
package com.ixtavel.stegodon.utils

object MastodonAPI {

    val TIMELINE_HOME = "/api/v1/timelines/home"
    val TIMELINE_PUBLIC = "/api/v1/timelines/public"
    val HASHTAG = "/api/v1/timelines/tag/"
    /**
     * Values like this start with a slash but not /api, so they complete a path that ends with an
     * id rather than standing alone.
     */
    val ACCOUNT_FOLLOWING = "/following"
    val ACCOUNT_FOLLOWERS = "/followers"
    val NOTIFICATION = "/api/v1/notifications"
    val APPS = "/api/v1/apps"
    val ACCOUNT = "/api/v1/accounts/"
    val STATUS = "/api/v1/statuses/"
    val SEND_TOOT = "/api/v1/statuses/"
    val REBLOG = "/reblog"
    val UNREBLOG = "/unreblog"
    val FAVORITE = "/favourite"
    val FAVORITE_GET = "/api/v1/favourites"
    val UNFAVORITE = "/unfavourite"
    val AUTHORIZATION = "/oauth/authorize"
    val ACCESS_TOKEN = "/oauth/token"
    val ACCOUNT_VERIFY_CREDENTIALS = "/api/v1/accounts/verify_credentials"
    val ACCOUNT_FOLLOW = "/follow"
    val ACCOUNT_UNFOLLOW = "/unfollow"
    val ACCOUNT_BLOCK = "/block"
    val ACCOUNT_UNBLOCK = "/unblock"
    val ACCOUNT_MUTE = "/mute"
    val ACCOUNT_UNMUTE = "/unmute"
    val ACCOUNT_GET = "/api/v1/accounts/"

    //ACCOUNT_RELATIONSHIPS sert à obtenir des informations pour une ou plusieurs relations
    val ACCOUNT_RELATIONSHIPS = "relationships"

    val BLOCK = "/api/v1/blocks"


    val CONTENT = "/context"
    val SEARCH_CONTENT = "/api/v1/search"
    val SEARCH = "/search"
    val STATUSES = "/statuses"
    val SEND_MEDIA = "/api/v1/media"

    /**
     * Each parameter ends in "=" so its value is appended directly: QUESTION_MARK +
     * PARAM_PAST_STATUS + "100" gives "?max_id=100", with AMPERSAND between further pairs.
     */
    val PARAM_QUERY = "q="
    val PARAM_ID_LIST = "id="
    val PARAM_LOCAL_LIST = "local="
    val TRUE = "true"
    val FALSE = "false"
    val PARAM_PAST_STATUS = "max_id="
    val PARAM_NEW_STATUS = "since_id="
    val QUESTION_MARK = "?"
    val AMPERSAND = "&"
}
