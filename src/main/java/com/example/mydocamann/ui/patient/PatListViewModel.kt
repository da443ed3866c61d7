package com.example.mydocamann.ui.patient

import android.content.Context
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.mydocamann.data.Patient
import com.example.mydocamann.data.PatientQueries
import com.example.mydocamann.network.MailSender
import com.example.mydocamann.network.dto.PatientPayload

import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

// Stellt die UI für die Patientenliste bereit, führt LazyColumn-Aktionen (Auswählen/Löschen) aus und triggert Kommunikation mit Backend & Mail
// Aufgaben:
//  - Auswahlmodus verwalten (EIN: Selektion anzeigen, AUS: Selektion leeren)
//  - Mehrfachauswahl: Patienten-IDs markieren (nur in Selektion sichtbar)
//  - Selektierte löschen
//  - Registrierungsmail/Token an Patienten senden (über MailSender)
class PatListViewModel(
    private val patientQueries: PatientQueries
) : ViewModel() {


    // ------------------------------------------------------------
    //  AUSWAHLMODUS
    // ------------------------------------------------------------
    // True  = User ist im Auswahlmodus
    // False = normaler Modus
    private val _isSelectionMode = MutableStateFlow(false)
    val isSelectionMode: StateFlow<Boolean> = _isSelectionMode.asStateFlow()

    // Enthält alle momentan markierten Patienten-IDs
    // LEER = keine Mehrfachauswahl
    // NICHT-LEER = mindestens ein Eintrag markiert
    private val _selectedPatients = MutableStateFlow<Set<Long>>(emptySet())
    val selectedPatients: StateFlow<Set<Long>> = _selectedPatients.asStateFlow()


    // ------------------------------------------------------------
    //  Auswahl
    // ------------------------------------------------------------

    // einzelnen Patienten an-/abwählen
    fun toggleSelection(patientId: Long) {
        // A new set is built instead of changing the current one, so StateFlow sees a different
        // value and emits it. Toggling the same ID twice leaves the selection as it was.
        val current = _selectedPatients.value.toMutableSet()
        if (current.contains(patientId)) current.remove(patientId) else current.add(patientId)
        _selectedPatients.value = current

        // Wenn keine Zeile mehr ausgewählt ist: Auswahlmodus verlassen
        if (current.isEmpty()) {
            // Removing the last marked ID also ends selection mode, so the list never stays in
            // selection mode with nothing marked.
            _isSelectionMode.value = false
        }
    }

    // Aktivieren des Auswahlmodus
    fun enterSelectionMode() {
        // The current selection is left as it is. Callers mark the first row themselves through
        // toggleSelection.
        _isSelectionMode.value = true
    }

    // Auswahlmodus verlassen + Auswahl löschen
    fun exitSelectionMode() {
        // Both flows are reset together, so leaving the mode never keeps old IDs for the next
        // time.
        _isSelectionMode.value = false
        _selectedPatients.value = emptySet()
    }


    // ------------------------------------------------------------
    //  Ausgewählte Patienten löschen
    // ------------------------------------------------------------
    fun deleteSelectedPatients() {
        // The selected IDs are read when the coroutine runs, not when this is called. The
        // coroutine is cancelled if the ViewModel is cleared.
        viewModelScope.launch {
            // Liste in DB gelöscht
            patientQueries.delete(_selectedPatients.value.toList())
            // Selection is cleared only after deletion, so the IDs of removed rows do not stay
            // marked.
            exitSelectionMode()
        }
    }


    // Einen einzelnen Patienten löschen (Löschen-Symbol seiner Zeile)
    fun deletePatient(patientId: Long) {
        viewModelScope.launch {
            patientQueries.delete(listOf(patientId))
            exitSelectionMode()
        }
    }


    // ------------------------------------------------------------
    //  UI FUNKTION: sendVerificationMail
    // ------------------------------------------------------------
    // Erzeugt ein Token, speichert es in der DB und sendet eine Mail über MailSender
    fun sendVerificationMail(
        context: Context,                 // wird an MailSender weitergegeben
        patientFromUi: Patient,           // Patient aus der UI; wird anhand der Patientennummer aus der DB nachgeladen
        onMailSent: (String) -> Unit      // Erfolg: liefert das generierte Token an die UI
    ) {
        // Runs inside viewModelScope. If the ViewModel is cleared first, neither the token update
        // nor the mail happens.
        viewModelScope.launch {
            // Aktuellen Datensatz aus der DB laden (stellt sicher, dass alle Felder (inkl. Token) vollständig sind)
            val patient = patientQueries
                .selectByPatientNumber(patientFromUi.patientNumber) // aktuellen Datensatz anhand der Patientennummer aus der DB holen
                .executeAsOneOrNull() ?: run {
                // When no record is found, onMailSent is never called, so the UI gets no result.
                Log.e("MAIL_ERROR", "Patient nicht in DB gefunden: ${patientFromUi.patientNumber}")
                return@launch
            }

            // Token erzeugen & in DB updaten
            val token = UUID.randomUUID().toString()
            // All fields are written back with their loaded values, and only the token changes.
            // Each call replaces any earlier token for this patient.
            patientQueries.update(
                patientNumber = patient.patientNumber,
                vorname = patient.vorname,
                name = patient.name,
                geburtsdatum = patient.geburtsdatum,
                email = patient.email,
                isDefault = patient.isDefault,
                isVerified = patient.isVerified,
                uid = token,
                id = patient.id
            )

            // Payload nur für den Transport (doctorId = -1)
            val payload = PatientPayload(
                subject = -1,
                patientNumber = patient.patientNumber,
                vorname = patient.vorname,
                name = patient.name,
                gebdat = patient.geburtsdatum,
                email = patient.email,
                uid = token
            )

            // Only the patient number is logged, not the name, email or token.
            Log.d("MAIL_DEBUG", "Sende Payload für Patient: ${payload.patientNumber}")

            // Senden via MailSender
            MailSender.send(
                payload = payload,
                context = context,
                scope = viewModelScope,
                onSuccess = { onMailSent(token) } // nach dem Versand --> Token an die UI
            )
        }
    }
}
