/*
 * Sends patient payloads through MailSender to the practice server and checks what arrives. The
 * server's public key is fetched before each test. The first test sends once with the web-service
 * setting on and once with it off, and checks the endpoint, typ -1, the decrypted JSON and that
 * the app key stays the same. The second test replaces the current server key with the old one, so
 * the server rejects the request and the error path runs.
 */
package com.example.mydocamann.network

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.mydocamann.TestServer
import com.example.mydocamann.crypto.ServerKeys
import com.example.mydocamann.network.dto.PatientPayload
import com.example.mydocamann.ui.settings.SettingsDataStore
import com.example.mydocamann.waitUntil
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MailSenderTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = TestServer.server
    private val settings = SettingsDataStore(context)
    /**
     * Sends run on IO threads while waitUntil idles the main looper on the test thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    @Before
    fun fetchServerKey() = runBlocking { ServerKeys.fetchPublicKeyFromServer(settings) }

    private fun payload(number: Long) =
        PatientPayload(subject = -1, patientNumber = number, vorname = "Anna", name = "Müller",
            gebdat = "01.02.1990", email = "anna@example.org", fcmToken = "tok")

    @Test
    fun sendsEncryptedToWebServiceOrRealtimeDatabasePerSetting() {
        // Setting on gives endpoint web and off gives server_1; each round uses its own patient
        // number, 101 or 102.
        for ((useWeb, endpoint) in listOf(true to "web", false to "server_1")) {
            runBlocking { settings.setUseWebService(useWeb) }
            val sent = payload(if (useWeb) 101 else 102)
            var done = false
            MailSender.send(sent, context, scope, onSuccess = { done = true })
            waitUntil { done }

            // Each round waits for onSuccess first, so the last received request is this round's.
            val arrived = server.received.last()
            assertEquals(endpoint, arrived.endpoint)
            assertEquals(-1, arrived.typ)
            // The server decrypts the request, so its JSON must equal Gson's encoding of the
            // payload exactly.
            assertEquals(Gson().toJson(sent), arrived.json)
        }
        // The app's key pair stays the same across sends (kept in DataStore).
        assertEquals(1, server.received.takeLast(2).map { it.pubKey }.distinct().size)
    }

    @Test
    fun rejectedRequestReachesOnErrorAndShowsErrorToast() {
        runBlocking { settings.setUseWebService(true) }
        ServerKeys.PUBLIC_KEY_BASE64_NEW = ServerKeys.PUBLIC_KEY_BASE64_OLD // server can't decrypt
        var error: Throwable? = null
        MailSender.send(payload(103), context, scope, onError = { error = it })
        waitUntil { error != null }

        assertTrue(error is retrofit2.HttpException)
        // The toast joins the error prefix with the rejected status, here 400.
        assertEquals("Fehler beim Senden: Server-Fehler: 400", ShadowToast.getTextOfLatestToast())
    }
}
