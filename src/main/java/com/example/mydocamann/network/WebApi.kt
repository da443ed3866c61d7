package com.example.mydocamann.network

import com.example.mydocamann.crypto.KeyResponse
import com.example.mydocamann.network.dto.Base64Request

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Schnittstellendefinition für die Kommunikation mit dem PHP-Webserver.
 */
interface WebApi {

    /**
     * Ruft den öffentlichen Schlüssel des Empfängers ab.
     *
     * @param check Wert des Formularfelds "check".
     * @return Eine Coroutine-basierte Response, die ein KeyResponse-Objekt enthält.
     */
    @FormUrlEncoded
    @POST("docmail.php")
    suspend fun getPublicKey(
        @Field("check") check: Int
    ): Response<KeyResponse>

    /**
     * Sendet den Patientendatensatz an den Webserver.
     *
     * @param request Das Request-Objekt mit den verschlüsselten Patientendaten.
     * @return Eine Coroutine-basierte Response, die den rohen Antwort-Body (z.B. Status) als Map enthält.
     */
    @POST("docmail.php")
    suspend fun sendPatient(
        @Body request: Base64Request
    ): Response<Map<String, String>>
}
