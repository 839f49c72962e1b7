/*
 * Room database with tables for draft toots, media and categories, and one DAO accessor for each.
 * The listed draft-toot and date converters apply to every entity and DAO in it.
 */
package com.ixtavel.stegodon.data.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.ixtavel.stegodon.domain.entity.Category
import com.ixtavel.stegodon.domain.entity.DraftToot
import com.ixtavel.stegodon.domain.entity.Media

/**
 * Room checks the stored version at open. Changing an entity's schema without raising 12 makes
 * opening fail. With exportSchema false, no schema file is written.
 */
@Database(entities = [DraftToot::class, Media::class, Category::class], version = 12, exportSchema = false)
@TypeConverters(DraftTootTypeConverters::class, DateTypeConverters::class)
abstract class StegodoRoomDatabase : RoomDatabase() {

    abstract fun tootDao(): TootDao
    abstract fun mediaDao(): MediaDao
    abstract fun categoryDao(): CategoryDao

    companion object {
        /**
         * File name of the database on the device.
         */
        const val DATABASE_NAME = "stegodon_database"
    }
}
