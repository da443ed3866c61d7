/*
 * Fills PatientInputViewModel's fields through its change handlers, saves, and checks that each
 * kind of invalid input yields its own message in `errorMsg` while nothing new reaches the patient
 * table.
 */
package com.example.mydocamann.ui.patient

import android.os.Looper
import androidx.navigation.NavController
import androidx.test.core.app.ApplicationProvider
import com.example.mydocamann.data.DatabaseManager
import com.example.mydocamann.resetDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PatientInputViewModelTest {

    @Test
    fun eachInvalidInputShowsItsOwnErrorAndStoresNothing() {
        resetDatabase()
        val db = DatabaseManager.database
        // Seeds number 610, so the duplicate-number rule has something to match.
        db.patientQueries.insert(610, "Eva", "Roth", "03.04.1985", "eva@example.org", 0, 1, null)
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val viewModel = PatientInputViewModel(db.patientQueries, db.messageQueries)
        // Sets all five fields, saves and returns the resulting error, so each call below varies
        // only the number, first name or date.
        fun save(number: String, vorname: String, date: String): String? {
            viewModel.onPatientNumberChange(number)
            viewModel.onVornameChange(vorname)
            viewModel.onNameChange("Neu")
            viewModel.onGeburtsdatumChange(date)
            viewModel.onEmailChange("neu@example.org")
            // Runs pending main-looper work, so the field changes have settled before
            // `savePatient` reads them.
            shadowOf(Looper.getMainLooper()).idle()
            viewModel.savePatient(context, NavController(context))
            return viewModel.errorMsg.value
        }

        // Number 611 is valid and free here, so only the empty first name can trigger this
        // message.
        assertEquals("Alle Felder müssen ausgefüllt sein", save("611", "", "01.01.2000"))
        assertEquals("Patientennummer muss eine positive Zahl sein", save("-3", "Ida", "01.01.2000"))
        assertEquals("Diese Patientennummer existiert bereits!", save("610", "Ida", "01.01.2000"))
        assertEquals("Geburtsdatum ungültig (TT.MM.JJJJ)", save("611", "Ida", "kein Datum"))
        // 32.01.2000 has the right shape but no such day; the trailing "x" in the next case shows
        // the whole string must match the format.
        assertEquals("Geburtsdatum ungültig (TT.MM.JJJJ)", save("611", "Ida", "32.01.2000"))
        assertEquals("Geburtsdatum ungültig (TT.MM.JJJJ)", save("611", "Ida", "01.01.2000x"))
        shadowOf(Looper.getMainLooper()).idle()
        // Only the row numbered 0 present after the reset and the seeded 610 remain; none of the
        // six attempts stored 611.
        assertEquals(listOf(0L, 610L), db.patientQueries.selectAll().executeAsList().map { it.patientNumber })
    }
}
