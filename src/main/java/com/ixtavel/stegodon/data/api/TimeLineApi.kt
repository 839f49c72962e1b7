/*
 * Retrofit declarations for reading timelines and favourites as lists of statuses, and for
 * deleting a status. Each method returns an unexecuted Call that the caller must execute or
 * enqueue.
 */
package com.ixtavel.stegodon.data.api

import com.ixtavel.stegodon.domain.entity.Status
import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Null arguments are left out of the query.
 */
interface TimeLineApi {
    @GET("/api/v1/timelines/home")
    fun getHomeTimeline(
        @Query("max_id") maxId: String?,
        @Query("since_id") sinceId: String?,
        @Query("limit") limit: Int?
    ): Call<List<Status>>

    @GET
    fun getTimeline(@Url url: String, @Query("max_id") maxId: String?, @Query("since_id") sinceId: String?, @Query("limit") limit: Int?): Call<List<Status>>

    @GET("/api/v1/timelines/public")
    fun getPublicTimeline(
        @Query("local") local: Boolean,
        @Query("max_id") maxId: String?,
        @Query("since_id") sinceId: String?,
        @Query("limit") limit: Int?
    ): Call<List<Status>>

    /**
     * Unlike the timeline calls, favourites page with min_id instead of since_id.
     */
    @GET("/api/v1/favourites")
    fun getFavourites(
        @Query("max_id") maxId: String?,
        @Query("min_id") minId: String?,
        @Query("limit") limit: Int?
    ): Call<List<Status>>

    @DELETE("/api/v1/statuses/{id}")
    fun deleteStatus(@Path("id") id: String): Call<Status>
}
