package com.ixtavel.stegodon.data.database

import androidx.room.Dao
import androidx.room.Query
import com.ixtavel.stegodon.domain.entity.DraftToot

/**
 * getTootById suspends, but getAllToots blocks and must run off the main thread.
 */
@Dao
interface TootDao : BaseDao<DraftToot> {

    /**
     * Get toot by id into database
     *
     * @param id of the toot
     * @return object, else null if it doesn't exist
     */
    @Query("SELECT * FROM draft_toot WHERE id=:id")
    suspend fun getTootById(id: Int): DraftToot?

    /**
     * Get all toots within database
     *
     * @return list of toots
     */
    @Query("SELECT * FROM draft_toot")
    fun getAllToots(): List<DraftToot>
}
