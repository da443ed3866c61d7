/*
 * Sends Base64Request payloads to the realtime database endpoint with Retrofit and Gson. Each
 * request goes through FirebaseAuthInterceptor, which adds the user's token. The client, Retrofit
 * instance and API proxy are built once, when the object is first used.
 */
package com.example.mydocamann.network

import com.example.mydocamann.network.dto.Base64Request
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object DocRtdbClient {

    private val DATABASE_URL = serverUrl("https://rtdb.example/")
    private const val SERVER_ID = "server_1"

    // Der Interceptor rein für RTDB
    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(FirebaseAuthInterceptor())
        .build()

    private val retrofit = Retrofit.Builder()
        .baseUrl(DATABASE_URL)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    private val api = retrofit.create(RtdbApi::class.java)

    suspend fun send(request: Base64Request): Response<Unit> {
        // Always passes the fixed SERVER_ID. With a Unit body, callers can only inspect the
        // status, and HTTP errors arrive as a non-successful Response rather than as an exception.
        return api.sendMessage(SERVER_ID, request)
    }
}
