/*
 * Content provider that records recent search queries for suggestions, registering its authority
 * and query mode with setupSuggestions at construction.
 */
package com.ixtavel.stegodon.provider

import android.content.SearchRecentSuggestionsProvider

class SuggestionProvider : SearchRecentSuggestionsProvider() {
    init {
        setupSuggestions(AUTHORITY, MODE)
    }

    companion object {

        val AUTHORITY = "com.ixtavel.stegon.provider.SuggestionProvider"
        val MODE = DATABASE_MODE_QUERIES
    }
}
