package com.ixtavel.stegodon.presentation.feature.draft

/**
 * Enum representing different types of actions.
 */
enum class ActionType {
    /**
     * NAVIGATE opens the draft in TootActivity; REMOVE deletes it after confirmation.
     */
    NAVIGATE,
    REMOVE
}
