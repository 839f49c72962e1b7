/*
 * Pairs a raw JSON string with prev and next values, each nullable.
 */
package com.ixtavel.stegodon.entity

data class ResponseAPI(
        var json: String? ,
        var prev: String? ,
        var next: String?
) {
}
