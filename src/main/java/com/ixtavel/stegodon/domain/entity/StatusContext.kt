/*
 * Holds ancestor and descendant Status lists, both null until assigned.
 */
package com.ixtavel.stegodon.domain.entity

class StatusContext {
    var ancestors: List<Status>? = null
    var descendants: List<Status>? = null
}
