/*
 * Room row for table category, also Serializable; type stores a raw integer code that
 * CategoryTypeEnum.fromType can resolve.
 */
package com.ixtavel.stegodon.domain.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "category")
data class Category(
        @PrimaryKey var id: String,
        var name: String,
        var urlCall: String?,
        var position: Int,
        var type: Int) : Serializable
