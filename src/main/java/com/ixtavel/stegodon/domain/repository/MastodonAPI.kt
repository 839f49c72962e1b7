/*
 * Holds string constants for building Mastodon request URLs: entries starting with /api or /oauth
 * are paths from the server root, while short fragments such as /reblog or /follow are meant to be
 * appended after an id.
 */
package com.ixtavel.stegodon.domain.repository

object MastodonAPI {
    // Parameters constants
    const val PARAM_ID_LIST = "id="
    /**
     * Query keys end in '=' so a value joins directly, e.g. QUESTION_MARK + PARAM_LOCAL_LIST +
     * TRUE gives ?local=true.
     */
    const val PARAM_LOCAL_LIST = "local="
    const val PARAM_QUERY = "q="

    // API URL constants
    const val APPS = "/api/v1/apps"
    const val AUTHORIZATION = "/oauth/authorize"
    const val ACCESS_TOKEN = "/oauth/token"
    const val TIMELINE_PUBLIC = "/api/v1/timelines/public"
    const val TIMELINE_HOME = "/api/v1/timelines/home"
    const val NOTIFICATION = "/api/v1/notifications"
    /**
     * ACCOUNT and ACCOUNT_GET hold the same path, ending in a slash so an account id follows
     * directly.
     */
    const val ACCOUNT = "/api/v1/accounts/"
    const val ACCOUNT_GET = "/api/v1/accounts/"
    const val ACCOUNT_VERIFY_CREDENTIALS = "/api/v1/accounts/verify_credentials"
    const val SEARCH = "/search"
    const val SEARCH_CONTENT = "/api/v2/search"
    /**
     * STATUS and SEND_TOOT are the same path with a trailing slash.
     */
    const val STATUS = "/api/v1/statuses/"
    const val SEND_TOOT = "/api/v1/statuses/"
    const val SEND_MEDIA = "/api/v1/media"
    const val HASHTAG = "/api/v1/timelines/tag/"
    const val STATUSES = "/statuses"
    const val CONTENT = "/context"
    const val REBLOG = "/reblog"
    const val UNREBLOG = "/unreblog"
    const val FAVORITE = "/favourite"
    const val FAVORITE_GET = "/api/v1/favourites"
    const val UNFAVORITE = "/unfavourite"
    const val ACCOUNT_BLOCK = "/block"
    const val ACCOUNT_UNBLOCK = "/unblock"
    const val BLOCK = "/api/v1/blocks"
    /**
     * Unlike the other fragments this has no leading slash, so ACCOUNT + ACCOUNT_RELATIONSHIPS
     * gives /api/v1/accounts/relationships.
     */
    const val ACCOUNT_RELATIONSHIPS = "relationships"
    const val ACCOUNT_FOLLOW = "/follow"
    const val ACCOUNT_UNFOLLOW = "/unfollow"
    const val ACCOUNT_MUTE = "/mute"
    const val ACCOUNT_UNMUTE = "/unmute"
    const val ACCOUNT_FOLLOWERS = "/followers"
    const val ACCOUNT_FOLLOWING = "/following"
    const val FALSE = "false"
    const val TRUE = "true"
    const val QUESTION_MARK = "?"
}
