/*
 * Forwards timeline requests to the API and returns unexecuted Retrofit calls, which the caller
 * must execute or enqueue.
 */
package com.ixtavel.stegodon.data.repository

import com.ixtavel.stegodon.data.api.TimeLineApi
import com.ixtavel.stegodon.domain.entity.Status
import retrofit2.Call

class TimeLineRepository(private val timeLineApi: TimeLineApi) {

    /**
     * maxId, sinceId and limit are passed by name, so null values reach the API unchanged.
     */
    suspend fun getHomeTimeline(maxId : String?, sinceId : String?, limit : Int?): Call<List<Status>> {
        return timeLineApi.getHomeTimeline(maxId = maxId, sinceId = sinceId, limit = limit)
    }

    suspend fun getPublicTimeline(local:Boolean, maxId : String?, sinceId : String?, limit : Int?): Call<List<Status>> {
        return timeLineApi.getPublicTimeline(local, maxId = maxId, sinceId = sinceId, limit = limit)
    }
}
