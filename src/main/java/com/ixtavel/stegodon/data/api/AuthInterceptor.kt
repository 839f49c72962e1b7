/*
 * Puts a bearer token from Preferences on each outgoing OkHttp request. If that call times out,
 * the original request is sent once more.
 */
package com.ixtavel.stegodon.data.api

import com.ixtavel.stegodon.data.Preferences
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.net.SocketTimeoutException

class AuthInterceptor(val preferences: Preferences) : Interceptor {
    @Throws(IOException::class, CloneNotSupportedException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var request: Request = chain.request()

        try {

            // The token is read per request, so a newly saved token applies to the next call
            // without rebuilding the client.
            val response: Response = chain.proceed(request.newBuilder()
                .addHeader("Authorization", "Bearer " + preferences.accessToken)
                .build())

            return response
        } catch (stoex: SocketTimeoutException) {
            stoex.printStackTrace()
            // On timeout, retry once without the authorization header
            return chain.proceed(request)
        }

    }
}
