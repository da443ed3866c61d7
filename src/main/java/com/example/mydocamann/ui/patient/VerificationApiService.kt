/*
 * Declares two suspend GET calls to docmail.php that take the same check and uid query parameters.
 */
package com.example.mydocamann.ui.patient

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * checkUid returns the raw body for the caller to parse; clearUid discards the body, so only the
 * HTTP status remains.
 */
interface VerificationApiService {
    
    // Polling: Hole Verifizierungsstatus
    @GET("docmail.php")
    suspend fun checkUid(
        @Query("check") check: Int,
        @Query("uid") uid: String
    ): Response<ResponseBody>
    
    // Aufräumen: Lösche Eintrag
    @GET("docmail.php")
    suspend fun clearUid(
        @Query("check") check: Int,
        @Query("uid") uid: String
    ): Response<Unit>
}
