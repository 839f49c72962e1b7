/*
 * Maps integer category codes to named kinds and back.
 */
package com.ixtavel.stegodon.domain.entity

enum class CategoryTypeEnum(var type: Int) {

    TIMELINE_HOME(1),
    NOTIFICATION(2),
    FAVOURITE(3),
    ACCOUNT(4),
    HASH_TAG(5),
    TIMELINE_LOCAL(6),
    TIMELINE_GLOBAL(7);

    companion object {

        /**
         * Linear scan over values(); any code outside 1 to 7 yields null, e.g. fromType(8) returns
         * null.
         */
        fun fromType(type: Int): CategoryTypeEnum? {
            for (cte in values()) {
                if (cte.type == type) {
                    return cte
                }
            }
            return null
        }
    }
}
