/*
 * Drives MyFirebaseMessagingService.onMessageReceived directly with data maps, then checks the
 * database, the requests the practice server receives and the events on UiEventBus. The server
 * makes the encrypted pushes (typ 2, 4 and 5) for this app's public key. Typ 2 saves a message
 * through WorkManager and acknowledges it, typ 4 sets a patient's verification, and typ 5 marks a
 * sent message as acknowledged. Pushes without typ are saved as plain messages or, when empty,
 * trigger a sync request. setUp must run first: it installs a test WorkManager, fetches the server
 * key, turns the web service on and starts collecting bus events.
 */
package com.example.mydocamann.network

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.mydocamann.TestServer
import com.example.mydocamann.crypto.KeyManager
import com.example.mydocamann.crypto.ServerKeys
import com.example.mydocamann.data.DatabaseManager
import com.example.mydocamann.ui.common.AcknowledgementEvent
import com.example.mydocamann.ui.common.UiEventBus
import com.example.mydocamann.ui.common.VerificationEvent
import com.example.mydocamann.ui.settings.SettingsDataStore
import com.example.mydocamann.waitUntil
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = TestServer.server
    /**
     * A getter, so each access reads DatabaseManager.database anew rather than holding one
     * instance.
     */
    private val db get() = DatabaseManager.database
    /**
     * setupService creates the service and runs its onCreate before the tests call it.
     */
    private val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
    /**
     * The collector writes to this list on an IO thread while the test thread reads it, hence a
     * copy-on-write list.
     */
    private val events = CopyOnWriteArrayList<Any>()
    private val collector = CoroutineScope(Dispatchers.IO)

    @Before
    fun setUp() = runBlocking {
        // The test WorkManager must be in place before a push enqueues work; SynchronousExecutor
        // runs that work on the enqueuing thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        ServerKeys.fetchPublicKeyFromServer(SettingsDataStore(context))
        SettingsDataStore(context).setUseWebService(true)
        collector.launch { UiEventBus.events.collect { events.add(it) } }
        // Ends the block with Unit so setUp returns nothing instead of launch's Job, as JUnit
        // requires of a @Before method.
        Unit
    }

    /**
     * Stops the collector so it does not keep gathering events after the test.
     */
    @After
    fun tearDown() = collector.cancel()

    private fun push(data: Map<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("practice@fcm").setData(data).build())

    // The typ 2 and 5 handlers also take the key in a b'...' wrapper; typ 4 takes it as it is.
    private fun encryptedPush(typ: String, json: String, wrapKey: Boolean = typ != "4"): Map<String, String> {
        val (payload, pubKey) = server.encryptFor(KeyManager.getPublicKeyBase64(context), json)
        return mapOf("typ" to typ, "payload" to payload, "pubKey" to if (wrapKey) "b'$pubKey'" else pubKey)
    }

    /**
     * The uid nonce-<number> is the value that the typ 4 pushes below quote for patients 203 and
     * 204.
     */
    private fun addPatient(number: Long) =
        db.patientQueries.insert(number, "Eva", "Roth", "03.04.1985", "eva@example.org", 0, 0, "nonce-$number")

    @Test
    fun typ2SavesMessageThroughWorkerAndAcknowledgesIt() {
        addPatient(201)
        push(encryptedPush("2", """{"patientNumber":201,"uid":"msg-201","title":"Befund","body":"Werte gut","refuid":"r-1"}"""))

        waitUntil { db.messageQueries.selectByUid("msg-201").executeAsOneOrNull() != null }
        val saved = db.messageQueries.selectByUid("msg-201").executeAsOne()
        // Trace: patientNumber 201 becomes patientId, direction 1 marks the message as incoming,
        // and status is 0; title, body and refuid land in typ, text and ruid.
        assertEquals(listOf(201L, 1L, 0L), listOf(saved.patientId, saved.direction, saved.erfolgreichGesendet))
        assertEquals(listOf("Befund", "Werte gut", "r-1"), listOf(saved.typ, saved.text, saved.ruid))

        waitUntil { server.received.any { it.typ == -3 && it.json == "msg-201" } }
        val ack = server.received.first { it.typ == -3 && it.json == "msg-201" }
        // The acknowledgement carries the message uid as its JSON and goes to server_1 here, even
        // though setUp turned the web service on.
        assertEquals("server_1", ack.endpoint)
        assertEquals(KeyManager.getPublicKeyBase64(context), ack.pubKey)
    }

    @Test
    fun typ2ForUnknownPatientSendsErrorReportAndWithoutUidIsDropped() {
        push(encryptedPush("2", """{"patientNumber":299,"uid":"msg-299","title":"T","body":"B"}"""))
        // Patient 299 was never added, so the message is not saved; instead, an error report with
        // typ -99 carries its number and uid back.
        waitUntil { server.received.any { it.typ == -99 } }
        val report = server.received.first { it.typ == -99 }.fields
        assertEquals(299L, report.get("patientNumber").asLong)
        assertEquals("msg-299", report.get("uid").asString)

        addPatient(202)
        val before = server.received.size
        push(encryptedPush("2", """{"patientNumber":202,"title":"T","body":"B"}"""))
        // A payload without uid produces nothing to wait for, so a fixed pause gives the service
        // time before the checks that no request was sent and no row was saved.
        Thread.sleep(300)
        assertEquals(before, server.received.size)
        assertTrue(db.messageQueries.selectAllByPatient(202).executeAsList().isEmpty())
        assertNull(db.messageQueries.selectByUid("msg-299").executeAsOneOrNull())
    }

    @Test
    fun typ4SetsVerificationFromResultCodeAndPostsEvent() {
        addPatient(203)
        addPatient(204)
        push(encryptedPush("4", """{"patientNumber":"203","uid":"nonce-203","resultcode":"0","resulttext":"ok"}"""))
        push(encryptedPush("4", """{"patientNumber":"204","uid":"nonce-204","resultcode":"7","resulttext":"nein"}"""))

        // These checks run right after the pushes with no waiting, so the verification update is
        // done when onMessageReceived returns: result code 0 gives isVerified 1, and code 7 gives
        // 0.
        assertEquals(1L, db.patientQueries.selectByPatientNumber(203).executeAsOne().isVerified)
        assertEquals(0L, db.patientQueries.selectByPatientNumber(204).executeAsOne().isVerified)
        waitUntil { events.filterIsInstance<VerificationEvent>().size >= 2 }
        assertEquals("7", events.filterIsInstance<VerificationEvent>().last().payload.resultcode)
    }

    @Test
    fun typ5AcknowledgesSentMessageAndPostsResultText() {
        db.messageQueries.insert(205, "0", "Termin?", "out-205", "", 0, 1, 1)
        push(encryptedPush("5", """{"patientNumber":"205","uid":"out-205","resultcode":"0","resulttext":"Zugestellt"}"""))

        // Status moves from 1 to 2 without waiting, and the result text travels on as the
        // AcknowledgementEvent.
        assertEquals(2L, db.messageQueries.selectByUid("out-205").executeAsOne().erfolgreichGesendet)
        waitUntil { events.any { it is AcknowledgementEvent } }
        assertEquals(AcknowledgementEvent("Zugestellt"), events.first { it is AcknowledgementEvent })
    }

    @Test
    fun plainMessageIsSavedOnlyWithPatientNumberAndEmptyPushRequestsSyncWithToken() {
        service.onNewToken("token-42")
        // Pushes without typ are stored only when they carry patientNumber; the next push has none
        // and is dropped.
        push(mapOf("patientNumber" to "206", "title" to "Info", "body" to "Praxis geschlossen", "uid" to "plain-206"))
        push(mapOf("title" to "Ohne Patient", "uid" to "plain-none"))
        waitUntil { db.messageQueries.selectByUid("plain-206").executeAsOneOrNull() != null }
        assertNull(db.messageQueries.selectByUid("plain-none").executeAsOneOrNull())

        push(emptyMap())
        waitUntil { server.received.any { it.typ == -2 } }
        val sync = server.received.last { it.typ == -2 }.fields
        // An empty push sends a typ -2 request whose fields carry the token given to onNewToken
        // and subject -2.
        assertEquals(listOf("token-42", "-2"), listOf(sync.get("fcmToken").asString, sync.get("subject").asString))
    }
}
