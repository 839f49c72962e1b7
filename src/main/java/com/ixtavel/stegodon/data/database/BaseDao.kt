package com.ixtavel.stegodon.data.database

import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Update

/**
 * Base interface for dao to be implemented
 *
 * @param T the type of object to search
 */
interface BaseDao<in T: Any> {

    /**
     * Insert object into database
     *
     * @param data object to insert
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(data: T): Long

    /**
     * Insert array of objects into database
     *
     * @param data objects to insert
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(data: Array<out T>)

    /**
     * Update object from database
     *
     * @param data object to update
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun update(data: T)

    /**
     * Delete object from database
     *
     * @param data object to delete
     */
    @Delete
    suspend fun delete(data: T)
}
