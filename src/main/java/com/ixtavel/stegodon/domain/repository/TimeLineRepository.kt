/*
 * Wraps TimeLineApi requests for the home, public and favourites timelines and for deleting a
 * status. Each suspend method builds a Retrofit Call and passes it, with the caller's success and
 * failure callbacks, to runAsync inherited from BaseRepository, then returns the Deferred that
 * runAsync gives back. The plain getHomeTimeline instead returns its Call without running it.
 */
package com.ixtavel.stegodon.domain.repository

import com.ixtavel.stegodon.data.api.TimeLineApi
import com.ixtavel.stegodon.domain.entity.Status
import kotlinx.coroutines.Deferred
import retrofit2.Call
import retrofit2.Response

class TimeLineRepository(private val timeLineApi: TimeLineApi) : BaseRepository() {

    /**
     * Nothing is sent until the caller executes or enqueues the returned Call.
     */
    fun getHomeTimeline(maxId: String?, sinceId: String?, limit: Int?): Call<List<Status>> =
        timeLineApi.getHomeTimeline(maxId, sinceId, limit)

    suspend fun getHomeTimelineAsync(
        maxId: String?, sinceId: String?, limit: Int?,
        onSuccess: (response: Response<List<Status>>) -> Unit,
        onFailure: (message: String?) -> Unit, url: String? = null
    ): Deferred<Unit> {
        // Builds the same request as getHomeTimeline, or reads url when given, and hands it, with
        // both callbacks, to runAsync.
        val call = if (url == null) timeLineApi.getHomeTimeline(maxId, sinceId, limit) else timeLineApi.getTimeline(url, maxId, sinceId, limit)
        return runAsync(call, onSuccess, onFailure)
    }

    suspend fun getPublicTimelineAsync(
        local: Boolean, maxId: String?, sinceId: String?, limit: Int?,
        onSuccess: (response: Response<List<Status>>) -> Unit,
        onFailure: (message: String?) -> Unit
    ): Deferred<Unit> {
        // The local flag goes to the API unchanged, alongside the same paging arguments as the
        // home timeline.
        return runAsync(
            timeLineApi.getPublicTimeline(local, maxId, sinceId, limit),
            onSuccess,
            onFailure
        )
    }

    suspend fun getFavouritesTimelineAsync(
        maxId: String?, minId: String?, limit: Int?,
        onSuccess: (response: Response<List<Status>>) -> Unit,
        onFailure: (message: String?) -> Unit
    ): Deferred<Unit> {
        // Pages with minId rather than sinceId, unlike the other timeline requests here.
        return runAsync(timeLineApi.getFavourites(maxId, minId, limit), onSuccess, onFailure)
    }

    suspend fun deleteStatusByIdAsync(
        id: String,
        onSuccess: (response: Response<Status>) -> Unit,
        onFailure: (message: String?) -> Unit
    ): Deferred<Unit> {
        // The success callback receives a Response carrying one Status rather than a list.
        return runAsync(timeLineApi.deleteStatus(id), onSuccess, onFailure)
    }

}
