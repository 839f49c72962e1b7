/*
 * Room converters that store a Date as its epoch milliseconds and read it back, keeping null as
 * null both ways.
 */
package com.ixtavel.stegodon.data.database

import androidx.room.TypeConverter
import java.util.Date

class DateTypeConverters {

    @TypeConverter
    fun fromTimestamp(value: Long?): Date? = value?.let { Date(it) }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? = date?.time
}
