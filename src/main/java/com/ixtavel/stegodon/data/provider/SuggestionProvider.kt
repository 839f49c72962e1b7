/*
 * Recent-search suggestion provider, set up once at construction with its authority and mode.
 */
package com.ixtavel.stegodon.data.provider

import android.content.SearchRecentSuggestionsProvider

class SuggestionProvider : SearchRecentSuggestionsProvider() {

    init {
        setupSuggestions(AUTHORITY, MODE)
    }

    companion object {

        const val AUTHORITY = "com.ixtavel.stegon.provider.SuggestionProvider"

        /**
         * Query mode records only the query text for each suggestion.
         */
        const val MODE = DATABASE_MODE_QUERIES
    }
}
