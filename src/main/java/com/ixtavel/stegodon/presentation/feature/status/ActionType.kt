/*
 * Names the actions a status list item can ask its screen to perform.
 */
package com.ixtavel.stegodon.presentation.feature.status

enum class ActionType {
    NAVIGATE_TO_PROFIL,
    NAVIGATE_TO_PROFIL_REBLOG,
    NAVIGATE_TO_STATUS,
    REMOVE_STATUS
}
