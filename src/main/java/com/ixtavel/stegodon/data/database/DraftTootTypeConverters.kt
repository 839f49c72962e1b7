/*
 * Room converters between a list of Media and its Gson JSON text, building a new Gson on each
 * call.
 */
package com.ixtavel.stegodon.data.database

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ixtavel.stegodon.domain.entity.Media

/**
 * Stores a draft's media list as one JSON column.
 */
class DraftTootTypeConverters {

    @TypeConverter
    fun fromMedias(medias: List<Media>): String = Gson().toJson(medias)

    /**
     * The TypeToken keeps the list's element type, which erasure would otherwise lose before Gson
     * sees it.
     */
    @TypeConverter
    fun toMedias(json: String): List<Media> = Gson().fromJson(json, object : TypeToken<List<Media>>() {}.type)
}
