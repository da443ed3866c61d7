/*
 * Holds one lazily built Retrofit service for verification calls, using the address from serverUrl
 * and Gson conversion.
 */
package com.example.mydocamann.ui.patient

import com.example.mydocamann.network.serverUrl
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object VerificationApiClient {
    
    // Ersetzen Sie diese URL mit Ihrer eigenen Domain
    val BASE_URL = serverUrl("https://praxis-server.example/") // ← Ihre Server-URL
    
    /**
     * Built on first access and reused afterwards; Retrofit throws here if BASE_URL does not end
     * with a slash.
     */
    val apiService: VerificationApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(VerificationApiService::class.java)
    }
}
