/*
 * Bundles raw JSON text with prev and next strings, each nullable.
 */
package com.ixtavel.stegodon.domain.entity

data class ResponseAPI(
    var json: String?,
    var prev: String?,
    var next: String?
)
