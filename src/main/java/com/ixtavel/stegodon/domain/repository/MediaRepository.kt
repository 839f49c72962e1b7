/*
 * Sends media uploads through MediaApi and keeps local Media records through MediaDao, looked up
 * or removed by the toot id they belong to.
 */
package com.ixtavel.stegodon.domain.repository

import androidx.lifecycle.LiveData
import com.ixtavel.stegodon.data.api.MediaApi
import com.ixtavel.stegodon.data.database.MediaDao
import com.ixtavel.stegodon.domain.entity.Media
import okhttp3.MultipartBody
import retrofit2.Call

class MediaRepository(private val mediaApi: MediaApi, private val mediaDao: MediaDao) :
    BaseRepository() {
    /**
     * Only builds the Retrofit Call; nothing is sent until it is executed, for instance through
     * runAsync.
     */
    suspend fun postMedia(file: MultipartBody.Part): Call<Media> {
        return mediaApi.postMedia(
            file
        )
    }

    suspend fun getMediasByTootId(id: Long): LiveData<List<Media>?> {
        return mediaDao.getMediasByTootId(id)
    }

    suspend fun remove(media: Media) {
        mediaDao.delete(media)
    }

    /**
     * Removes by toot id rather than by a single Media instance as remove does.
     */
    suspend fun removeByTootId(id: Long) {
        mediaDao.removeByTootId(id)
    }

    suspend fun insert(media: Media): Long {
        return mediaDao.insert(media)
    }
}
