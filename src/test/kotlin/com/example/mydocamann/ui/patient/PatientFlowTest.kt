/*
 * Drives MainActivity's patient screens end to end under Robolectric, with the shared TestServer
 * acting as the practice server, and checks each saved form both in the local database and in the
 * registration the server received. The init block resets the database and switches the
 * web-service setting on before the compose rule launches the activity. UI steps hand over to
 * database or server checks through `await` predicates, because saving, registration and
 * verification complete asynchronously. The last test skips the UI and shows that cancelling one
 * `VerificationViewModel`'s polling does not block the next verification.
 */
package com.example.mydocamann.ui.patient

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.example.mydocamann.MainActivity
import com.example.mydocamann.TestServer
import com.example.mydocamann.await
import com.example.mydocamann.data.DatabaseManager
import com.example.mydocamann.resetDatabase
import com.example.mydocamann.ui.di.VerificationViewModelFactory
import com.example.mydocamann.ui.settings.SettingsDataStore
import com.example.mydocamann.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PatientFlowTest {
    /**
     * Process-wide server; its `received` list collects every message the app sends and is read by
     * the await predicates below.
     */
    private val server = TestServer.server
    init {
        // The init block is declared above `rule`, so this reset and the setting write run before
        // the rule exists and before the activity starts.
        resetDatabase()
        // Blocks until the setting is written, so the first screen already runs in web-service
        // mode; the first test relies on its registration reaching the server.
        runBlocking { SettingsDataStore(androidx.test.core.app.ApplicationProvider.getApplicationContext()).setUseWebService(true) }
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter rather than a stored value, so each access reads whatever database
     * `DatabaseManager` holds after the reset.
     */
    private val db get() = DatabaseManager.database

    /**
     * Requiring the SetText action picks the editable field that shows the label, not a plain text
     * node with the same words.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun newPatientIsStoredRegisteredVerifiedAndOpensItsMessages() {
        rule.onNodeWithContentDescription("Patient hinzufügen").performClick()
        rule.onNodeWithContentDescription("Speichern").performClick()
        // Saving the empty form must stop at the patient-number rule, before any other field is
        // checked.
        rule.onNodeWithText("Patientennummer muss eine positive Zahl sein").assertExists()
        field("Patientennummer").performTextInput("501")
        field("Vorname").performTextInput("Anna")
        field("Nachname").performTextInput("Müller")
        // The picker steps back one year and confirms, so the stored date depends on the day the
        // test runs; later assertions compare it with what was sent instead of with a literal.
        rule.onNodeWithText("Geburtsdatum").performClick()
        rule.onNodeWithContentDescription("Jahr -").performClick()
        rule.onNodeWithText("OK").performClick()
        field("E-Mail").performTextInput("anna@example.org")
        rule.onNodeWithContentDescription("Speichern").performClick()

        // Waits for a message typed -1 that carries patient number 501; `fields` is a JSON object,
        // read through `asLong` and `asString`.
        rule.await { server.received.any { it.typ == -1 && it.fields.get("patientNumber")?.asLong == 501L } }
        // `last` reads the newest matching message, in case the registration was sent more than
        // once.
        val registration = server.received.last { it.fields.get("patientNumber")?.asLong == 501L }.fields
        assertEquals("Müller", registration.get("name").asString)
        val stored = db.patientQueries.selectByPatientNumber(501).executeAsOne()
        assertEquals(listOf("Anna", "anna@example.org"), listOf(stored.vorname, stored.email))
        assertEquals(stored.geburtsdatum, registration.get("gebdat").asString)

        // Verification finishes after the save returns, so the test polls the row until
        // `isVerified` turns 1.
        rule.await { db.patientQueries.selectByPatientNumber(501).executeAsOne().isVerified == 1L }
        rule.onNodeWithText("Erfolgreich!").assertExists()
        rule.await { ShadowToast.getTextOfLatestToast() == "Patient verifiziert: Registrierung eingegangen" }
        // 3.5 s covers the 3 s close delay with half a second to spare.
        rule.mainClock.advanceTimeBy(3_500) // the success screen closes after 3 s
        rule.onNodeWithContentDescription("Zurück").performClick() // back from the form to the list
        // List rows show the surname before the first name.
        rule.await { rule.onAllNodes(hasText("Müller Anna")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Müller Anna").performClick()
        rule.onNodeWithText("Keine gesendeten Nachrichten vorhanden.").assertExists()
    }

    @Test
    fun editMovesMessagesAndLongPressEditDeleteActOnTheirRow() {
        // The seventh value is the column the RTDB test sets to 2 for a pending verification;
        // Bernd starts at 0 and Clara at 1.
        db.patientQueries.insert(520, "Bernd", "Berg", "01.01.1970", "b@example.org", 0, 0, null)
        db.patientQueries.insert(521, "Clara", "Claus", "02.02.1972", "c@example.org", 0, 1, null)
        // The only message belongs to 520; it must follow the patient when his number changes to
        // 530.
        db.messageQueries.insert(520, "0", "Termin?", "m-520", "", 0, 1, 1)

        // A long press selects the row and brings up the edit and delete actions used next.
        rule.onNodeWithText("Berg Bernd").performTouchInput { longClick() }
        rule.onNodeWithContentDescription("Patient bearbeiten").performClick()
        rule.await { rule.onAllNodes(hasText("Patient bearbeiten")).fetchSemanticsNodes().isNotEmpty() }
        // Renumbers Bernd from 520 to 530.
        field("Patientennummer").performTextReplacement("530")
        rule.onNodeWithContentDescription("Speichern").performClick()
        // Saving the new number starts verification again, so the test waits until 530 exists and
        // is verified.
        rule.await { db.patientQueries.selectByPatientNumber(530).executeAsOneOrNull()?.isVerified == 1L }
        // The message's `patientId` now holds 530, so it moved with the renumbered patient.
        assertEquals(listOf(530L), db.messageQueries.selectAllByPatient(530).executeAsList().map { it.patientId })
        // No row is left under 520: the edit replaced the number instead of adding a second
        // patient.
        assertEquals(null, db.patientQueries.selectByPatientNumber(520).executeAsOneOrNull())

        rule.mainClock.advanceTimeBy(3_500)
        rule.onNodeWithContentDescription("Zurück").performClick()
        // Clears the earlier selection, so the next long press and the delete apply to Clara's row
        // alone.
        rule.onNodeWithContentDescription("Auswahl aufheben").performClick()
        rule.onNodeWithText("Claus Clara").performTouchInput { longClick() }
        rule.onNodeWithContentDescription("Patient löschen").performClick()
        rule.await { db.patientQueries.selectByPatientNumber(521).executeAsOneOrNull() == null }
        // Bernd survives under 530, so the delete removed only the row that was pressed.
        assertEquals("Berg Bernd", db.patientQueries.selectByPatientNumber(530).executeAsOne().let { "${it.name} ${it.vorname}" })
    }

    @Test
    fun pollingCancelledWithItsActivityLetsTheNextVerificationRun() {
        // `ViewModelProvider` keeps one instance per store, so each store passed in yields its own
        // `VerificationViewModel`.
        fun model(store: ViewModelStore) =
            ViewModelProvider(store, VerificationViewModelFactory(db.patientQueries))[VerificationViewModel::class.java]
        val destroyed = ViewModelStore()
        runBlocking { model(destroyed).startVerification(560, "offen-560") } // the server never got it: polling
        // Clearing the store clears its ViewModel, as when its activity is destroyed for good.
        destroyed.clear()
        // `isVerificationInProgress` sits on the companion and is shared by every instance, so it
        // must drop once the first model is gone.
        waitUntil { !VerificationViewModel.isVerificationInProgress }

        val next = ViewModelStore()
        val nextModel = model(next)
        runBlocking { nextModel.startVerification(561, "offen-561") }
        // The second start must not end in `Failure`, which shows that the flag left by the
        // cleared model no longer blocks it.
        assertTrue(nextModel.verificationState.value !is VerificationState.Failure)
        next.clear()
    }
}
