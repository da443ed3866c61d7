/*
 * Encrypts a PatientPayload and posts it through one of two clients picked by a stored setting,
 * then reports the outcome on the main thread. send starts one IO coroutine in the caller's scope
 * and returns at once without waiting for the result. That coroutine builds a Base64Request via
 * createEncryptedRequest, reads the useWebService flag once, and hands the request to DocWebClient
 * or DocRtdbClient. A non-successful response is turned into an HttpException, so it ends in the
 * same catch block as failures in encryption, the settings read or the client call.
 */
package com.example.mydocamann.network

import android.content.Context
import android.util.Log
import android.widget.Toast

import com.example.mydocamann.crypto.CryptoEnvelope
import com.example.mydocamann.network.dto.Base64Request
import com.example.mydocamann.network.dto.PatientPayload
import com.example.mydocamann.ui.settings.SettingsDataStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import retrofit2.HttpException

object MailSender {
    private const val TAG = "MailSender"

    // Verschlüsselt den Datensatz und sendet ihn je nach Einstellung
    // über den Web- oder den RTDB-Client.
    fun send(
        payload: PatientPayload,
        context: Context,
        scope: CoroutineScope,
        toastMessage: String = "Patientenregistrierung erfolgreich übermittelt",
        onSuccess: (() -> Unit)? = null,
        onError: ((Throwable) -> Unit)? = null,
        typ: Int = -1
    ) {
        // Der Versand läuft in einer eigenen IO-Coroutine im übergebenen Scope
        scope.launch(Dispatchers.IO) {
            // Any Throwable from the steps below is caught here, so it is reported through the
            // toast and onError instead of reaching the scope.
            try {
                // Schritt 1: Payload sofort lokal verschlüsseln.
                val request = createEncryptedRequest(payload, typ, context)

                // Schritt 2: DataStore-Einstellung auslesen, um den Pfad zu wählen.
                // .first() holt den aktuellen Wert einmalig.
                val useWebService = SettingsDataStore(context).useWebService.first()
                Log.d(TAG, "'useWebService' setting is: $useWebService")

                // Both branches must yield a retrofit Response, because isSuccessful and
                // HttpException below depend on it.
                val response = if (useWebService) {
                    Log.d(TAG, "Dispatching to DocWebClient")
                    DocWebClient.send(request)
                } else {
                    Log.d(TAG, "Dispatching to DocRtdbClient")
                    DocRtdbClient.send(request)
                }

                // isSuccessful is false outside 200..299. For example, a 404 becomes an
                // HttpException and the toast reads "Server-Fehler: 404".
                if (!response.isSuccessful) {
                    throw HttpException(response)
                }

                // Erfolg
                withContext(Dispatchers.Main) {
                    // A given onSuccess replaces the toast entirely. Without one, toastMessage is
                    // shown.
                    if (onSuccess != null) onSuccess() else Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show()
                }

            } catch (e: Throwable) {
                // Fehlerbehandlung
                Log.e(TAG, "Error during send process", e)
                withContext(Dispatchers.Main) {
                    // HTTP errors show only their status code. Other errors show their message, or
                    // the German fallback text when the message is null.
                    val msg = if (e is HttpException) {
                        "Server-Fehler: ${e.code()}"
                    } else {
                        e.message ?: "Unbekannter Fehler"
                    }
                    Toast.makeText(context, "Fehler beim Senden: $msg", Toast.LENGTH_SHORT).show()
                    // onError runs after the error toast. Unlike onSuccess, it adds to the toast
                    // instead of replacing it.
                    if (onError != null) onError(e)
                }
            }
        }
    }

    /**
     * typ is passed on unchanged, so callers that omit it send -1. Only the two Base64 strings of
     * the envelope go into the request.
     */
    private fun createEncryptedRequest(payload: PatientPayload, typ: Int, context: Context): Base64Request {
        val env = CryptoEnvelope.encryptPatient(payload, context)
        return Base64Request(
            typ = typ,
            payload = env.payloadBase64,
            pubKey = env.publicKeyBase64
        )
    }
}
