/*
 * Runs a blocking Retrofit call inside a GlobalScope coroutine and reports the outcome through two
 * callbacks, returning the Deferred so callers can await completion.
 */
package com.ixtavel.stegodon.domain.repository

import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import retrofit2.Call
import retrofit2.Response

open class BaseRepository {
    fun <T : Any> runAsync(
        call: Call<T>,
        onSuccess: ((response: Response<T>) -> Unit),
        onFailure: ((message: String?) -> Unit)
    ): Deferred<Unit> =
        // Launching coroutine on GlobalScope
        GlobalScope.async {
            try {
                val response = call.execute()
                // Non-2xx statuses go to onFailure with the raw HTTP status message, not the error
                // body.
                if (response.isSuccessful)
                    onSuccess(response)
                else
                    onFailure(response.raw().message)
            } catch (e: IOException) {
                // A timeout gets a fixed message; other IOExceptions pass their own message, which
                // can be null.
                when (e) {
                    is SocketTimeoutException -> onFailure("Response time out!")
                    else -> onFailure(e.message)
                }
            }
        }
}
