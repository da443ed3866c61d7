/*
 * Drives MainActivity through Compose to check the message screens end to end. It covers composing
 * a message with a gallery image that is saved, sent to the practice server and listed, and the
 * list's tabs, favourite filter, type sort, delete and type filter. It also covers copying a
 * message into the compose screen, opening messages with their scans and read marking, and an
 * acknowledgement push updating the open list. Every test starts from the state set up in init,
 * with patient 701 Vogt Vera and no messages, and finds screens by their visible texts and content
 * descriptions. The last test hosts MessageShowScreen alone to check that it follows a changed
 * message id.
 */
package com.example.mydocamann.ui.message

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.example.mydocamann.MainActivity
import com.example.mydocamann.TestServer
import com.example.mydocamann.await
import com.example.mydocamann.crypto.KeyManager
import com.example.mydocamann.data.DatabaseManager
import com.example.mydocamann.network.MyFirebaseMessagingService
import com.example.mydocamann.resetDatabase
import com.example.mydocamann.ui.common.FilterManager
import com.example.mydocamann.ui.settings.SettingsDataStore
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MessageFlowTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = TestServer.server
    private val db get() = DatabaseManager.database

    /**
     * init runs when JUnit builds the test instance, before the rule launches MainActivity, so the
     * first screen already sees this state.
     */
    init {
        // The database is shared across tests through DatabaseManager, so rows left by other tests
        // are cleared first.
        resetDatabase()
        runBlocking {
            SettingsDataStore(context).setUseWebService(true)
            // Saving a default MessageFilter undoes the type filter that the list test stores,
            // since the saved filter outlives each test.
            FilterManager(context).saveFilter(com.example.mydocamann.ui.common.MessageFilter())
        }
        db.patientQueries.insert(701, "Vera", "Vogt", "07.07.1977", "v@example.org", 0, 1, null)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * True when at least one node shows the text, matched in full or, with substring set, as a
     * part.
     */
    private fun shown(text: String, substring: Boolean = false) = rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Top edge in root coordinates, used to compare the order of two rows.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    /**
     * Radio buttons matched by role, indexed in screen order.
     */
    private val radioButtons get() = rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))

    @Test
    fun composedMessageWithImageIsSavedSentAndListedBlankTextIsRefused() {
        // A five-byte file serves as the picked gallery image; its bytes are checked later in
        // Base64.
        val image = File(context.filesDir, "befund.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4, 5)) }
        rule.onNodeWithText("Vogt Vera").performClick()
        rule.onNodeWithText("Keine gesendeten Nachrichten vorhanden.").assertExists()
        rule.onNodeWithContentDescription("Neue Nachricht").performClick()
        rule.await { shown("Vogt Vera") }

        rule.onNodeWithContentDescription("Nachricht speichern").performClick()
        // Saving with empty text only shows the prompt, and no row is written for the patient.
        rule.onNodeWithText("Bitte Nachricht eingeben").assertExists()
        assertTrue(db.messageQueries.selectAllByPatient(701).executeAsList().isEmpty())

        radioButtons[2].performClick() // Rezept
        rule.onNode(hasSetTextAction() and hasText("Nachricht")).performTextInput("Bitte Rezept für Ibuprofen")
        rule.onNodeWithContentDescription("Bild aus Galerie").performClick()
        // Robolectric records the gallery Intent instead of launching anything, and the test
        // answers it with RESULT_OK and the file's Uri.
        val activity = shadowOf(rule.activity)
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        rule.await { shown("1") } // scan count badge
        rule.onNodeWithContentDescription("Nachricht speichern").performClick()

        // Waits until the server has received this text; the last request is then taken as the
        // sent message.
        rule.await { server.received.any { it.fields.get("message")?.asString == "Bitte Rezept für Ibuprofen" } }
        val sent = server.received.last().fields
        assertEquals(1, sent.get("subject").asInt)
        val attachment = sent.getAsJsonArray("attachments")[0].asJsonObject
        assertEquals("befund.jpg", attachment.get("filename").asString)
        assertEquals("image/jpeg", attachment.get("mimeType").asString)
        // Trace: the five bytes 1 to 5 are sent as their NO_WRAP Base64 text, under the file's
        // name and image/jpeg.
        assertEquals(Base64.encodeToString(byteArrayOf(1, 2, 3, 4, 5), Base64.NO_WRAP), attachment.get("content").asString)

        // The saved row reaches status 1 once sent; its typ is the text 1 for the Rezept choice,
        // sent as subject 1, and its uid matches the sent one.
        rule.await { db.messageQueries.selectAllByPatient(701).executeAsList().singleOrNull()?.erfolgreichGesendet == 1L }
        val saved = db.messageQueries.selectAllByPatient(701).executeAsOne()
        assertEquals(listOf("1", sent.get("uid").asString), listOf(saved.typ, saved.uid))
        assertEquals(1, db.scanQueries.selectScansForMessage(saved.id).executeAsList().size)
        rule.await { shown("Bitte Rezept für Ibuprofen") } // back in the OUT list
    }

    @Test
    fun listFiltersSortSelectionAndDeleteChangeTheRows() {
        // Two outgoing rows, Rezept with status 3 and Termin with status 2, and one incoming row;
        // the list opens on OUT, so the incoming row is hidden.
        db.messageQueries.insert(701, "1", "Rezept bitte", "o-1", "", 0, 2_000, 3)
        db.messageQueries.insert(701, "0", "Termin am Montag", "o-2", "", 0, 1_000, 2)
        db.messageQueries.insert(701, "Befund", "Ihr Befund ist da", "i-1", "", 1, 3_000, 0)
        rule.onNodeWithText("Vogt Vera").performClick()
        rule.await { shown("Termin am Montag") }
        // Newest first: Rezept at time 2000 sits above Termin at 1000.
        assertTrue(top("Rezept bitte") < top("Termin am Montag")) // newest first
        rule.onNodeWithText("Ihr Befund ist da").assertDoesNotExist()

        rule.onNodeWithText("IN").performClick()
        rule.await { shown("Ihr Befund ist da") }
        rule.onNodeWithText("Rezept bitte").assertDoesNotExist()
        rule.onNodeWithText("OUT").performClick()

        // With favourites only, Termin (status 2) disappears and Rezept (status 3) stays.
        rule.onNodeWithContentDescription("Nur Favoriten").performClick()
        rule.await { !shown("Termin am Montag") }
        rule.onNodeWithText("Rezept bitte").assertExists()
        rule.onNodeWithContentDescription("Alle Nachrichten").performClick()

        rule.onNodeWithContentDescription("Nach Typ sortieren").performClick()
        // Sorting by type puts Termin, typ 0, above Rezept, typ 1.
        rule.await { shown("Termin am Montag") && top("Termin am Montag") < top("Rezept bitte") }

        // A long press selects the row; the delete icon then opens a confirmation whose Löschen
        // button removes o-2 from the database and the list.
        rule.onNodeWithText("Termin am Montag").performTouchInput { longClick() }
        rule.onNodeWithContentDescription("Löschen").performClick()
        rule.onNodeWithText("Löschen").performClick()
        rule.await { db.messageQueries.selectByUid("o-2").executeAsOneOrNull() == null }
        rule.await { !shown("Termin am Montag") }

        rule.onNodeWithContentDescription("Filter").performClick()
        rule.onNodeWithText("Terminwunsch").performClick()
        // Restricting the filter to Terminwunsch hides Rezept, whose typ is 1.
        rule.await { !shown("Rezept bitte") }
        // A new view model built on the same FilterManager picks up the saved filter, and the
        // FilterManager flow holds it too, so the choice persists beyond the screen.
        val fresh = MessageListViewModel(db.messageQueries, 701, FilterManager(context), false)
        rule.await { fresh.filter.value.selectedTypes == setOf(MessageType.TERMINWUNSCH) }
        assertEquals(setOf(MessageType.TERMINWUNSCH), runBlocking { FilterManager(context).filterFlow.first().selectedTypes })
    }

    @Test
    fun copyOpensComposePrefilledAndMessagesOpenWithStatusScansAndReadMarking() {
        // An outgoing row of typ 3 with one scan, and an unread incoming row.
        db.messageQueries.insert(701, "3", "Bitte Rückruf", "o-3", "", 0, 1_000, 2)
        val outId = db.messageQueries.selectByUid("o-3").executeAsOne().id
        db.scanQueries.insertScan(outId, File(context.cacheDir, "seite.jpg").path, 1_000)
        db.messageQueries.insert(701, "Labor", "Laborwerte", "i-2", "", 1, 2_000, 0)
        rule.onNodeWithText("Vogt Vera").performClick()

        rule.onNodeWithContentDescription("Kopieren").performClick()
        rule.await { rule.onAllNodes(hasSetTextAction() and hasText("Bitte Rückruf")).fetchSemanticsNodes().isNotEmpty() }
        // Copy fills the compose text with the message and selects the radio button for its type.
        radioButtons[3].assertIsSelected() // Sonstiges
        rule.onNodeWithContentDescription("Zurück").performClick()

        rule.onNodeWithText("Bitte Rückruf").performClick()
        // The status 2 row opens with a label containing (empfangen) and shows its type name,
        // Sonstiges.
        rule.await { shown("(empfangen)", substring = true) }
        rule.onNodeWithText("Sonstiges", substring = true).assertExists()
        rule.onNodeWithText("Angehängte Scans:").assertExists()
        // With activity checking on, starting an Intent that no activity resolves fails, so
        // tapping the thumbnail must end in the not-found toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true) // no app here views a JPEG
        rule.onNodeWithContentDescription("Scan Vorschaubild").performClick()
        rule.await { ShadowToast.getTextOfLatestToast() == "Keine App zum Öffnen dieser Datei gefunden" }
        rule.onNodeWithContentDescription("Zurück").performClick()

        rule.onNodeWithText("IN").performClick()
        rule.await { shown("Laborwerte") }
        rule.onNodeWithText("Laborwerte").performClick()
        // Opening the incoming message sets its status from 0 to 1.
        rule.await { db.messageQueries.selectByUid("i-2").executeAsOne().erfolgreichGesendet == 1L }
        rule.onNodeWithText("Keine Scans angehängt.").assertExists()
        rule.onNodeWithContentDescription("Zurück").performClick()
        rule.waitForIdle() // the list collects the bus again

        // A typ 5 push for o-3, here with the server key unwrapped, is fed to a new service
        // instance while the list is shown.
        val (payload, pubKey) = server.encryptFor(KeyManager.getPublicKeyBase64(context),
            """{"patientNumber":"701","uid":"o-3","resultcode":"0","resulttext":"Nachricht zugestellt"}""")
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onMessageReceived(
            RemoteMessage.Builder("practice@fcm").setData(mapOf("typ" to "5", "payload" to payload, "pubKey" to pubKey)).build())
        // The list shows the result text and Bestätigung once the acknowledgement event arrives.
        rule.await { shown("Nachricht zugestellt") }
        rule.onNodeWithText("Bestätigung").assertExists()
    }

    @Test
    fun messageViewShownForAnotherMessageShowsThatMessagesScans() {
        db.messageQueries.insert(701, "0", "Mit Scan", "s-1", "", 0, 1_000, 2)
        db.messageQueries.insert(701, "0", "Ohne Scan", "s-2", "", 0, 2_000, 2)
        val withScan = db.messageQueries.selectByUid("s-1").executeAsOne().id
        db.scanQueries.insertScan(withScan, File(context.cacheDir, "seite.jpg").path, 1_000)
        // The id lives in Compose state, so changing it recomposes the same MessageShowScreen
        // instead of creating a new one.
        val messageId = mutableLongStateOf(withScan)
        // setContent has to run on the main thread.
        rule.runOnUiThread {
            rule.activity.setContent { MessageShowScreen(messageId.longValue, db.messageQueries, db.scanQueries, rememberNavController()) {} }
        }
        rule.await { shown("Angehängte Scans:") }

        messageId.longValue = db.messageQueries.selectByUid("s-2").executeAsOne().id
        // The new message must show its own empty scan list, not the scans kept from the first
        // message.
        rule.await { shown("Ohne Scan") && shown("Keine Scans angehängt.") }
    }
}
