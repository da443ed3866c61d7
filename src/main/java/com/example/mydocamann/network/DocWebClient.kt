/*
 * Talks to the web backend with Retrofit and Gson: it sends Base64Request payloads and fetches a
 * KeyResponse. Requests pass only through NetworkLoggingInterceptor. The HTTP client, Retrofit
 * instance and API proxy are built once, when the object is first used, and are shared by both
 * calls.
 */
package com.example.mydocamann.network

import com.example.mydocamann.crypto.KeyResponse
import com.example.mydocamann.network.dto.Base64Request
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object DocWebClient {

    private val BASE_URL = serverUrl("https://web.example/")

    // Der normale Logger. KEIN Firebase Auth Interceptor!
    private val httpClient = OkHttpClient.Builder()
        .addInterceptor(NetworkLoggingInterceptor())
        .build()

    private val retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(httpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    private val api = retrofit.create(WebApi::class.java)

    /**
     * Gson decodes the reply into a string map. A non-2xx status still returns a Response, while
     * network failures throw from this suspend call.
     */
    suspend fun send(request: Base64Request): Response<Map<String, String>> = api.sendPatient(request)

    suspend fun getPublicKey(): Response<KeyResponse> = api.getPublicKey(0)


}
