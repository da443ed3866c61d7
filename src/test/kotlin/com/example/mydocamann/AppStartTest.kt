package com.example.mydocamann

import android.content.Context
import android.widget.ListView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.mydocamann.data.DatabaseManager
import com.example.mydocamann.ui.settings.SettingsDataStore
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val settings = SettingsDataStore(context)

    /**
     * This runs before the rule launches MainActivity. The server must be up and the settings
     * reset first, or the activity starts with the previous test's state.
     */
    init {
        // Touching the server starts it and sets the mydocamann.server property before any client
        // is built.
        TestServer.server
        resetDatabase()
        runBlocking { settings.setShowSystemMessages(false); settings.setUseWebService(true) }
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnPatientListAndSettingsSwitchesChangeListAndSender() {
        // At start the app is expected to use the local Firebase project with a user already
        // signed in.
        assertEquals("mydocamann-local", FirebaseApp.getInstance().options.projectId)
        assertNotNull(FirebaseAuth.getInstance().currentUser)
        rule.onNodeWithText("Sie haben noch keinen Patienten erfasst", substring = true).assertExists()
        rule.onNodeWithText("Praxisnachrichten", substring = true).assertDoesNotExist()

        rule.onNodeWithContentDescription("Einstellungen").performClick()
        rule.onNodeWithText("Version ${BuildConfig.VERSION_NAME}").assertExists()
        // The switch order follows SettingsScreen: 0 web service, 1 system messages, 2 background
        // verification.
        val switches = rule.onAllNodes(isToggleable())
        switches[1].performClick() // Systemnachrichten anzeigen
        switches[0].performClick() // Webservice verwenden -> realtime database
        // The clicks write asynchronously, so the test waits until both stored values have flipped
        // before going back.
        rule.await { runBlocking { !settings.useWebService.first() && settings.showSystemMessages.first() } }
        rule.onNodeWithContentDescription("Zurück").performClick()
        // With system messages on, "Praxisnachrichten" appears and the empty-list text goes away.
        rule.await { rule.onAllNodes(hasText("Praxisnachrichten", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Sie haben noch keinen Patienten erfasst", substring = true).assertDoesNotExist()
    }

    @Test
    fun licencesOpenTheStandInAndReturnToSettings() {
        rule.onNodeWithContentDescription("Einstellungen").performClick()
        rule.onNodeWithText("Open-Source-Lizenzen").performClick()
        // Settings stays visible because Robolectric only records the licences activity and does
        // not start it.
        rule.await { rule.onAllNodesWithText("Systemnachrichten anzeigen").fetchSemanticsNodes().isNotEmpty() }
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals(OssLicensesMenuActivity::class.java.name, started.component?.className)

        // The recorded intent is built into an activity by hand so its title and list can be
        // checked.
        val licences = Robolectric.buildActivity(OssLicensesMenuActivity::class.java, started).setup().get()
        assertEquals("Open Source Lizenzen", licences.title)
        val entries = licences.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as ListView
        assertEquals(9, entries.adapter.count)
        assertEquals("Bouncy Castle", entries.adapter.getItem(8))
    }

    @Test
    fun bottomBarShowsUnreadCountAndWalksThePatientsWithUnreadMessages() {
        val db = DatabaseManager.database
        // Two patients get three incoming (direction 1), unsent (status 0) messages, which count
        // as unread.
        db.patientQueries.insert(901, "Ada", "Abel", "01.01.1990", "a@example.org", 0, 1, null)
        db.patientQueries.insert(902, "Bea", "Bach", "02.02.1992", "b@example.org", 0, 1, null)
        db.messageQueries.insert(901, "Befund", "Ihr Befund A", "u-901", "", 1, 1_000, 0)
        db.messageQueries.insert(902, "Befund", "Ihr Befund B", "u-902a", "", 1, 2_000, 0)
        db.messageQueries.insert(902, "Termin", "Ihr Termin B", "u-902b", "", 1, 3_000, 0)

        // The badge shows 3, the total of unread messages across both patients.
        rule.await { rule.onAllNodesWithText("3").fetchSemanticsNodes().isNotEmpty() }
        // The first tap opens patient 901. The second moves on to 902, whose screen shows Termin B
        // and no longer Befund A.
        rule.onNodeWithContentDescription("Ungelesene Nachrichten").performClick()
        rule.await { rule.onAllNodesWithText("Ihr Befund A").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Ungelesene Nachrichten").performClick()
        rule.await { rule.onAllNodesWithText("Ihr Termin B").fetchSemanticsNodes().isNotEmpty() }
        assertFalse(rule.onAllNodesWithText("Ihr Befund A").fetchSemanticsNodes().isNotEmpty())
    }
}
