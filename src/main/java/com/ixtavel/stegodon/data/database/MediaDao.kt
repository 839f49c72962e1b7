package com.ixtavel.stegodon.data.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import com.ixtavel.stegodon.domain.entity.Media

/**
 * Media rows are tied to a toot through idToot, which is the key both queries use.
 */
@Dao
interface MediaDao : BaseDao<Media> {

    /**
     * Get all medias toot id
     *
     * @param idToot for search
     * @return list of media (LiveData), else null if it doesn't exist
     */
    @Query("SELECT * FROM media WHERE idToot = :idToot")
    fun getMediasByTootId(idToot: Long): LiveData<List<Media>?>

    /**
     * Remove all medias toot id
     *
     * @param id toot id for search
     */
    @Query("DELETE FROM media WHERE idToot = :id")
    fun removeByTootId(id: Long)
}
