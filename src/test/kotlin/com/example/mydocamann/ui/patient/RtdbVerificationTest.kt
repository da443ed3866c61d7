/*
 * With the web service off, checks the verification screen for a pending patient. A push message
 * with an encrypted result, passed straight to MyFirebaseMessagingService, completes the
 * verification. A second pending patient is left without a reply and fails after 30 s of
 * main-clock time. The init block resets the database and inserts the pending row before the
 * compose rule launches MainActivity, so the app opens straight into the waiting screen.
 */
package com.example.mydocamann.ui.patient

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.example.mydocamann.MainActivity
import com.example.mydocamann.TestServer
import com.example.mydocamann.await
import com.example.mydocamann.crypto.KeyManager
import com.example.mydocamann.data.DatabaseManager
import com.example.mydocamann.network.MyFirebaseMessagingService
import com.example.mydocamann.resetDatabase
import com.example.mydocamann.ui.settings.SettingsDataStore
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RtdbVerificationTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = TestServer.server
    private val db get() = DatabaseManager.database

    init {
        resetDatabase()
        // With the web service off, the result has to arrive as a push message instead.
        runBlocking { SettingsDataStore(context).setUseWebService(false) }
        // A pending verification (2) makes the list jump to the verification screen.
        db.patientQueries.insert(550, "Paul", "Pohl", "05.05.1955", "p@example.org", 0, 2, "pending-550")
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun pendingPatientOpensVerificationThatSucceedsOnPushOrTimesOutAfter30s() {
        rule.await { rule.onAllNodes(hasText("Warte auf Bestätigung vom Server.")).fetchSemanticsNodes().isNotEmpty() }
        // Encrypts the reply for the app's own public key from KeyManager; its patient number and
        // uid match the pending row, and result code "0" with text "Willkommen" is the outcome
        // shown on screen.
        val (payload, pubKey) = server.encryptFor(KeyManager.getPublicKeyBase64(context),
            """{"patientNumber":"550","uid":"pending-550","resultcode":"0","resulttext":"Willkommen"}""")
        // Creates the service through Robolectric and hands it the message directly, as a delivery
        // from Firebase Cloud Messaging would; the data holds type "4", the ciphertext and the
        // sender key.
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onMessageReceived(
            RemoteMessage.Builder("practice@fcm").setData(mapOf("typ" to "4", "payload" to payload, "pubKey" to pubKey)).build())

        rule.await { rule.onAllNodes(hasText("Willkommen")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Erfolgreich!").assertExists()
        // The push also changed the stored state from 2 to 1.
        assertEquals(1L, db.patientQueries.selectByPatientNumber(550).executeAsOne().isVerified)

        rule.mainClock.advanceTimeBy(4_500) // success closes after 4 s
        // The new pending row is inserted while the list is shown, and the waiting screen opens
        // again without any further navigation.
        db.patientQueries.insert(551, "Rita", "Rau", "06.06.1966", "r@example.org", 0, 2, "pending-551")
        rule.await { rule.onAllNodes(hasText("Warte auf Bestätigung vom Server.")).fetchSemanticsNodes().isNotEmpty() }
        // 29 s without an error and then one at 30.5 s places the timeout between those two
        // points, which matches a 30 s limit.
        rule.mainClock.advanceTimeBy(29_000)
        rule.onNodeWithText("Verbindungsfehler").assertDoesNotExist()
        rule.mainClock.advanceTimeBy(1_500)
        rule.onNodeWithText("Verbindungsfehler").assertExists()
        rule.onNodeWithText("Zeitüberschreitung").assertExists()

        rule.mainClock.advanceTimeBy(3_500) // the timeout closes after 3 s and the list stays
        // Lets recomposition settle after the clock jump before the list is checked.
        rule.waitForIdle()
        rule.onNodeWithText("Rau Rita").assertExists()
        // After its timeout, Rita stays in the list and her waiting screen does not reopen.
        rule.onNodeWithText("Warte auf Bestätigung vom Server.").assertDoesNotExist()
    }
}
