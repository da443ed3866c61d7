/*
 * Holds the patient form as separate StateFlows, fills them from the database when a patient
 * number is given, and checks the typed patient number for duplicates in the background.
 * savePatient checks the current field values and writes a new or updated patient row with a fresh
 * random uid. It then sends a PatientPayload through MailSender and, once that succeeds, navigates
 * to the verification route. Edit mode only takes effect on save when loadPatient has found a row.
 * Without one, the patient is inserted as new.
 */
package com.example.mydocamann.ui.patient

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import com.example.mydocamann.data.MessageQueries
import com.example.mydocamann.data.Patient
import com.example.mydocamann.data.PatientQueries
import com.example.mydocamann.network.MailSender
import com.example.mydocamann.network.dto.PatientPayload
import com.example.mydocamann.ui.nav.Destinations
import com.example.mydocamann.ui.settings.SettingsDataStore
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

class PatientInputViewModel(private val patientQueries: PatientQueries, private val messageQueries: MessageQueries
) : ViewModel() {

    private val _patient = MutableStateFlow<Patient?>(null)
    val patient: StateFlow<Patient?> = _patient.asStateFlow()

    private val _patientNumber = MutableStateFlow("")
    val patientNumber: StateFlow<String> = _patientNumber.asStateFlow()

    private val _vorname = MutableStateFlow("")
    val vorname: StateFlow<String> = _vorname.asStateFlow()

    private val _name = MutableStateFlow("")
    val name: StateFlow<String> = _name.asStateFlow()

    private val _geburtsdatum = MutableStateFlow("")
    val geburtsdatum: StateFlow<String> = _geburtsdatum.asStateFlow()

    private val _email = MutableStateFlow("")
    val email: StateFlow<String> = _email.asStateFlow()

    private val _isDefault = MutableStateFlow(false)
    val isDefault: StateFlow<Boolean> = _isDefault.asStateFlow()

    private val _errorMsg = MutableStateFlow<String?>(null)
    val errorMsg: StateFlow<String?> = _errorMsg.asStateFlow()

    private val _duplicateNumber = MutableStateFlow(false)
    val duplicateNumber: StateFlow<Boolean> = _duplicateNumber.asStateFlow()

    private val _isEditMode = MutableStateFlow(false)
    val isEditMode: StateFlow<Boolean> = _isEditMode.asStateFlow()

    /**
     * The argument is used as a patient number for selectByPatientNumber. If no row is found, the
     * fields become blank and _patient stays null. A null argument only clears edit mode and
     * leaves earlier field values as they are.
     */
    fun loadPatient(patientId: Long?) {
        if (patientId != null) {
            _isEditMode.value = true
            viewModelScope.launch {
                val patient = patientQueries.selectByPatientNumber(patientId).executeAsOneOrNull()
                _patient.value = patient
                _patientNumber.value = patient?.patientNumber?.toString() ?: ""
                _vorname.value = patient?.vorname ?: ""
                _name.value = patient?.name ?: ""
                _geburtsdatum.value = patient?.geburtsdatum ?: ""
                _email.value = patient?.email ?: ""
                // The flag is stored as a Long, and only 1L counts as true.
                _isDefault.value = patient?.isDefault == 1L
            }
        } else {
            _isEditMode.value = false
        }
    }

    /**
     * The text is stored at once, but the duplicate result arrives later from a coroutine. Text
     * that is not a number, such as "12a", gives false without a query.
     */
    fun onPatientNumberChange(value: String) {
        _patientNumber.value = value
        viewModelScope.launch {
            val num = value.toLongOrNull()
            val exists = if (num != null) {
                val count = patientQueries.countByPatientNumber(num).executeAsOne()
                if (_isEditMode.value && _patient.value != null) {
                    // In edit mode the patient's own current number does not count as a duplicate.
                    // When editing patient 42, typing 42 gives a count of 1 but false, while
                    // typing 43 when 43 exists gives true.
                    num != _patient.value!!.patientNumber && count > 0
                } else {
                    count > 0
                }
            } else {
                false
            }
            _duplicateNumber.value = exists
        }
    }
    fun onVornameChange(value: String) { _vorname.value = value }
    fun onNameChange(value: String) { _name.value = value }
    fun onGeburtsdatumChange(value: String) { _geburtsdatum.value = value }
    /**
     * The timestamp is formatted in the default time zone with the same dd.MM.yyyy pattern that
     * savePatient parses later.
     */
    fun onDateSelected(timestamp: Long) {
        val sdf = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        _geburtsdatum.value = sdf.format(Date(timestamp))
    }
    fun onEmailChange(value: String) { _email.value = value }
    fun onIsDefaultChange(value: Boolean) { _isDefault.value = value }

    /**
     * The checks run in order: positive number, no blank field, duplicate flag, then date. The
     * first failure sets errorMsg and returns before any write, so "0" or "abc" stops at the first
     * check.
     */
    fun savePatient(context: Context, navController: NavController) {
        _errorMsg.value=null
        val num = _patientNumber.value.toLongOrNull()
        if (num == null || num <= 0) {
            _errorMsg.value = "Patientennummer muss eine positive Zahl sein"
            return
        }

        val vorname = _vorname.value.trim()
        val name = _name.value.trim()
        val geburtsdatum = _geburtsdatum.value.trim()
        val email = _email.value.trim()

        if (vorname.isBlank() || name.isBlank() || geburtsdatum.isBlank() || email.isBlank()) {
            _errorMsg.value = "Alle Felder müssen ausgefüllt sein"
            return
        }

        if (_duplicateNumber.value) {
            _errorMsg.value = "Diese Patientennummer existiert bereits!"
            return
        }

        // Strict parsing of the whole text: 32.01.2000, or a date followed by more characters, is
        // refused. The stored value is the trimmed text, not the parsed date.
        val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).apply { isLenient = false }
        val position = ParsePosition(0)
        if (dateFormat.parse(geburtsdatum, position) == null || position.index != geburtsdatum.length) {
            _errorMsg.value = "Geburtsdatum ungültig (TT.MM.JJJJ)"
            return
        }

        viewModelScope.launch {
        // A new uid is made on every save. It is stored in the row, sent in the payload and put
        // into the verification route, and isVerified is reset to 0 even for edits.
        val nonce= UUID.randomUUID().toString()
        val existingPatient = _patient.value
        if (_isEditMode.value && existingPatient != null) {
            patientQueries.update(
                patientNumber = num,
                vorname = vorname,
                name = name,
                geburtsdatum = geburtsdatum,
                email = email,
                isDefault = if (_isDefault.value) 1L else 0L,
                isVerified = 0L,
                uid = nonce,
                id = existingPatient.id
            )
            // Only when the number changed are the new and old numbers passed to
            // messageQueries.updatePatientId.
            if(num != existingPatient.patientNumber){
                messageQueries.updatePatientId(num, existingPatient.patientNumber)
            }
        } else {
            patientQueries.insert(
                patientNumber = num,
                vorname = vorname,
                name = name,
                geburtsdatum = geburtsdatum,
                email = email,
                isDefault = if (_isDefault.value) 1L else 0L,
                isVerified = 0L,
                uid = nonce
            )
        }

        // The token is null if the settings flow completes without emitting.
        val token = SettingsDataStore(context).fcmToken.firstOrNull()
        val payload= PatientPayload(subject = -1, patientNumber = num, vorname = vorname, name = name, gebdat = geburtsdatum, email = email, uid = nonce, fcmToken = token)
        // Navigation happens only in the success callback, with a route of the form
        // VERIFICATION_SCREEN/number/uid.
        MailSender.send(payload = payload, context = context, scope = viewModelScope, onSuccess = {
            navController.navigate("${Destinations.VERIFICATION_SCREEN}/${num}/${nonce}")
        })
    }
    }
}
