/*
 * Fixed default categories, each pairing a string id, a display-name resource, an API path and a
 * CategoryTypeEnum code, matching Category's fields.
 */
package com.ixtavel.stegodon.domain.entity

import androidx.annotation.StringRes
import com.ixtavel.stegodon.R

enum class EnumTypeCategory(var id: String, @StringRes var nameId: Int,
                             var urlCall: String?, var type: Int) {

    //Timelines
    HOME("1", R.string.home,
            "/api/v1/timelines/home?local=false", CategoryTypeEnum.TIMELINE_HOME.type),
    /**
     * Shares the public timeline path with PUBLIC_GLOBAL; only the local=true query parameter
     * tells them apart.
     */
    PUBLIC_LOCAL("2", R.string.local,
            "/api/v1/timelines/public?local=true", CategoryTypeEnum.TIMELINE_LOCAL.type),
    PUBLIC_GLOBAL("3", R.string.global,
            "/api/v1/timelines/public", CategoryTypeEnum.TIMELINE_GLOBAL.type),
    //Favorite
    FAVORITE("4", R.string.favorites,
            "/api/v1/favourites?local=true", CategoryTypeEnum.FAVOURITE.type),
    //Notifications
    NOTIFICATION("5", R.string.notifications,
            "/api/v1/notifications?local=true", CategoryTypeEnum.NOTIFICATION.type);

    companion object {
        /**
         * Matches on the string resource id rather than the text, returning the first hit, or null
         * when no entry uses that resource.
         */
        fun fromName(@StringRes nameId: Int): EnumTypeCategory? {
            for (category in values()) {
                if (category.nameId == nameId) {
                    return category
                }
            }
            return null
        }
    }
}
