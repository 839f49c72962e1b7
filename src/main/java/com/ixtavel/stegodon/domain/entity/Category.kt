package com.ixtavel.stegodon.domain.entity

import java.io.Serializable

/**
 * Serializable, so every property type must stay serializable too.
 */
data class Category(
        var id: String,
        var name: String,
        var urlCall: String?,
        var position: Int,
        var type: Int) : Serializable
