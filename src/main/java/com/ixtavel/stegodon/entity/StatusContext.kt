/*
 * Holds two nullable Status lists, ancestors and descendants, that stay null until filled.
 */
package com.ixtavel.stegodon.entity

class StatusContext {
    var ancestors: List<Status>? = null
    var descendants: List<Status>? = null


}
