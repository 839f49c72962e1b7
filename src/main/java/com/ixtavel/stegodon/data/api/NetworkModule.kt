/*
 * Koin module that wires the HTTP stack. Preferences supplies the token to AuthInterceptor and the
 * base URL to Retrofit. The interceptor goes into an OkHttpClient, that client goes into one
 * shared Retrofit, and the media and timeline APIs are created from it.
 */
package com.ixtavel.stegodon.data.api

import com.ixtavel.stegodon.data.Preferences
import okhttp3.OkHttpClient
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

val networkModule = module {
    // Because Retrofit is a single, baseUrl is read once, when it is first resolved. A domain
    // saved later does not reach this instance.
    single { provideRetrofit(get(), get()) }
    factory { AuthInterceptor(get()) }
    factory { provideOkHttpClient(get()) }
    factory { provideMediaApi(get()) }
    factory { provideTimeLineApi(get()) }
}

internal fun provideRetrofit(okHttpClient: OkHttpClient, preferences: Preferences): Retrofit {
    return Retrofit.Builder()
        .baseUrl(preferences.baseUrl)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
}

internal fun provideOkHttpClient(authInterceptor: AuthInterceptor): OkHttpClient {
    val client = OkHttpClient().newBuilder()
        .addInterceptor(authInterceptor)
        .build()
    return client
}

internal fun provideMediaApi(retrofit: Retrofit): MediaApi = retrofit.create(MediaApi::class.java)
internal fun provideTimeLineApi(retrofit: Retrofit): TimeLineApi = retrofit.create(TimeLineApi::class.java)
