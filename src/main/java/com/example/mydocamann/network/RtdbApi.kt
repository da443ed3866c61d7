package com.example.mydocamann.network

import com.example.mydocamann.network.dto.Base64Request

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Schnittstellendefinition für die Kommunikation mit der Realtime Database.
 */
interface RtdbApi {
    /**
     * Sendet eine Nachricht in einen bestimmten Pfad ({serverId}) in der Realtime Database.
     *
     * @param serverId Der Pfad in der Datenbank, unter dem die Nachricht gespeichert wird.
     * @param request Das Request-Objekt, das die verschlüsselte Nachricht enthält.
     * @return Eine Coroutine-basierte Response ohne Rückgabe im Body.
     */

    @POST("{serverId}.json")
    suspend fun sendMessage(
        @Path("serverId") serverId: String,
        @Body request: Base64Request
    ): Response<Unit>
}
