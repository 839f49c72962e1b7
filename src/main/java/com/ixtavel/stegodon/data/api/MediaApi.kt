/*
 * Retrofit declaration that uploads one file as a multipart POST to /api/v1/media and returns it
 * as Media.
 */
package com.ixtavel.stegodon.data.api

import com.ixtavel.stegodon.domain.entity.Media
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface MediaApi {
    @Multipart
    @POST("/api/v1/media")
    fun postMedia(@Part file: MultipartBody.Part): Call<Media>
}
