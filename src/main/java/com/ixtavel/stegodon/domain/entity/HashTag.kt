/*
 * A tag's name and link; every property defaults to null, which gives a no-argument constructor.
 */
package com.ixtavel.stegodon.domain.entity

data class HashTag(
    var name: String? = null,
    var url: String? = null
)
