/*
 * Passes draft-toot storage straight through to TootDao (load all, load one by id, delete, insert)
 * with no logic of its own.
 */
package com.ixtavel.stegodon.domain.repository

import com.ixtavel.stegodon.data.database.TootDao
import com.ixtavel.stegodon.domain.entity.DraftToot

class TootRepository(private val tootDao: TootDao) : BaseRepository() {

    suspend fun getAllToots(): List<DraftToot> {
        return tootDao.getAllToots()
    }

    suspend fun getTootById(id: Int): DraftToot? {
        return tootDao.getTootById(id)
    }

    suspend fun remove(draftToot: DraftToot) {
        tootDao.delete(draftToot)
    }

    suspend fun insert(draftToot: DraftToot): Long {
        // Returns the DAO's Long result unchanged.
        return tootDao.insert(draftToot)
    }

}
