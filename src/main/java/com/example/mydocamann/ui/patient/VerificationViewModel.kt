/*
 * Polls a verification endpoint for a patient's UID and publishes each step as a
 * VerificationState, posting a toast for start conflicts and final outcomes. startVerification
 * launches a loop that sends check=1 up to 30 times, ten seconds apart, and stops on the first
 * result code other than -1. Each outcome, including timeout, goes to finalizeVerification, which
 * sends check=3 for the UID and writes isVerified 1 or 0 into the local patient row through
 * updatePatient. The process-wide flag in the companion object is set before the loop and cleared
 * when it completes.
 */
package com.example.mydocamann.ui.patient

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.mydocamann.data.PatientQueries
import com.example.mydocamann.ui.common.ToastEvent
import com.example.mydocamann.ui.common.UiEventBus
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

class VerificationViewModel(private val patientQueries: PatientQueries) : ViewModel() {

    companion object {
        /**
         * Shared by every instance, so only one verification can run in the whole process; the
         * polling coroutine resets it when it ends, also when it is cancelled with its scope.
         */
        @Volatile
        var isVerificationInProgress = false
    }

    /**
     * Starts as Waiting with no text, so observers see a waiting state even before
     * startVerification is called.
     */
    private val _verificationState = MutableStateFlow<VerificationState>(VerificationState.Waiting())
    val verificationState = _verificationState.asStateFlow()

    /**
     * Returns as soon as the loop is launched, not when verification ends; callers must observe
     * verificationState for the outcome. If another run holds the flag, only this instance's state
     * is set to Failure and nothing is launched.
     */
    suspend fun startVerification(patientNumber: Long, uid: String) {
        if (isVerificationInProgress) {
            val message = "Eine andere Verifizierung läuft bereits."
            _verificationState.value = VerificationState.Failure(message, "isVerificationInProgress is true.")
            UiEventBus.post(ToastEvent(message))
            return
        }
        // Set before launch so a second call made while this loop runs is turned away;
        // invokeOnCompletion below clears it however the loop ends.
        isVerificationInProgress = true

        viewModelScope.launch {
            // With the 10000 ms delay after each attempt, 30 attempts take at least 300 seconds,
            // plus the time of each request.
            val maxRetries = 30 // 5 minutes * 6 times per minute
            var failureMessage = ""
            var lastLoggedRequest = ""

            for (i in 1..maxRetries) {
                val currentCheckValue = 1
                // Kept outside the try so the catch block and the timeout message can still show
                // the last URL tried.
                lastLoggedRequest = "${VerificationApiClient.BASE_URL}docmail.php?check=$currentCheckValue&uid=$uid"
                try {
                    Log.d("Verification", "Attempt (check=$currentCheckValue) $i: Checking UID $uid")
                    _verificationState.value = VerificationState.Waiting("Anfrage (check=$currentCheckValue)=($i) wird gesendet an:\n$lastLoggedRequest")

                    val response = VerificationApiClient.apiService.checkUid(check = currentCheckValue, uid = uid)

                    if (response.isSuccessful) {
                        val responseBody = response.body()?.string()
                        if (!responseBody.isNullOrEmpty()) {
                            Log.d("Verification", "Response (check=$currentCheckValue): $responseBody")
                            try {
                                val result = Gson().fromJson(responseBody, VerificationResult::class.java)
                                // Only -1 keeps the loop running; 0 ends it as verified and any
                                // other code, for example 2, ends it as failed with the server's
                                // resulttext.
                                when (result.resultcode) {
                                    // still pending, keep polling
                                    -1 -> {
                                        failureMessage = result.resulttext
                                        _verificationState.value = VerificationState.Polling("$failureMessage\n\nLetzte Anfrage an:\n$lastLoggedRequest")
                                    }
                                    0 -> {
                                        _verificationState.value = VerificationState.Success(result.resulttext)
                                        val successMessage = "Patient verifiziert: ${result.resulttext}"
                                        UiEventBus.post(ToastEvent(successMessage))
                                        // finalizeVerification starts its own coroutine in
                                        // viewModelScope, so return@launch right after it ends the
                                        // polling loop without waiting for the server clear or the
                                        // database write.
                                        finalizeVerification(uid, patientNumber, true)
                                        return@launch
                                    }
                                    else -> {
                                        failureMessage = "Verifizierung (check=$currentCheckValue) fehlgeschlagen: ${result.resulttext}"
                                        _verificationState.value = VerificationState.Failure(failureMessage, "Anfrage: $lastLoggedRequest\nAntwort: $responseBody")
                                        UiEventBus.post(ToastEvent("Verifizierung fehlgeschlagen: ${result.resulttext}"))
                                        finalizeVerification(uid, patientNumber, false)
                                        return@launch
                                    }
                                }
                            } catch (e: JsonSyntaxException) {
                                // Not JSON: show the raw answer and keep polling
                                _verificationState.value = VerificationState.Polling("$responseBody\n\nLetzte Anfrage an:\n$lastLoggedRequest")
                            }
                        } else {
                            // A successful response with a null or empty body counts as still
                            // pending, not as failure.
                            _verificationState.value = VerificationState.Polling("Warte auf Server-Antwort...\n\nLetzte Anfrage an:\n$lastLoggedRequest")
                        }
                    } else {
                        // A non-2xx status does not stop polling; it only updates the Waiting
                        // text, so a server that keeps failing runs into the timeout.
                        val errorBody = response.errorBody()?.string() ?: "n/a"
                        val errorMsg = "Warte auf Antwort (check=$currentCheckValue)=($i) vom Server: HTTP ${response.code()}\nAnfrage: $lastLoggedRequest\nAntwort-Body: $errorBody"
                        Log.e("Verification", "Error during verification (check=$currentCheckValue): HTTP ${response.code()}")
                        _verificationState.value = VerificationState.Waiting(errorMsg)
                    }
                } catch (e: Exception) {
                    // The response body is read only for HttpException; other exceptions, such as
                    // network errors, show "n/a".
                    val errorBody = if (e is HttpException) e.response()?.errorBody()?.string() else "n/a"
                    val errorMsg = "Warte auf Antwort (check=$currentCheckValue)=($i) vom Server: ${e.message}\nAnfrage: $lastLoggedRequest\nAntwort-Body: $errorBody"
                    Log.e("Verification", "Error during verification (check=$currentCheckValue)", e)
                    _verificationState.value = VerificationState.Waiting(errorMsg)
                }
                // The delay also follows the 30th attempt, so the timeout failure appears about
                // ten seconds after the last request.
                delay(10000)
            }

            // Reached only when no attempt returned a result code other than -1.
            val message = "Verifizierung nach $maxRetries Versuchen fehlgeschlagen. Zeitüberschreitung."
            _verificationState.value = VerificationState.Failure(message, "Letzte Anfrage an: $lastLoggedRequest")
            UiEventBus.post(ToastEvent(message))
            finalizeVerification(uid, patientNumber, false)
        }.invokeOnCompletion { isVerificationInProgress = false }
    }

    /**
     * On success the local row is marked verified before the server clear, so a failing clear
     * leaves the row verified and is only logged. On failure the server is cleared first, and the
     * catch block still writes isVerified 0 if that clear throws.
     */
    private fun finalizeVerification(uid: String, patientNumber: Long, success: Boolean) {
        viewModelScope.launch {
            try {
                if (success) {
                    updatePatient(patientNumber, 1L)
                    Log.d("Verification", "Finalizing (check=3): Clearing UID $uid")
                    VerificationApiClient.apiService.clearUid(check = 3, uid = uid)
                    Log.d("Verification", "Finalized (check=3): UID $uid cleared")
                } else {
                    Log.d("Verification", "Clearing UID on server after failure (check=3): $uid")
                    VerificationApiClient.apiService.clearUid(check = 3, uid = uid)
                    Log.d("Verification", "Cleared UID on server (check=3).")
                    updatePatient(patientNumber, 0L)
                }
            } catch (e: Exception) {
                Log.e("Verification", "Error during finalization/failure handling (check=3)", e)
                if (!success) {
                    updatePatient(patientNumber, 0L)
                }
            }
        }
    }

    /**
     * Rewrites the whole row with its current values, changing only isVerified and clearing
     * uid; an unknown patient number is silently ignored.
     */
    private fun updatePatient(patientNumber: Long, isVerifiedFlag: Long) {
        // executeAsOneOrNull returns null when no row matches, which skips the update.
        val existingPatient = patientQueries.selectByPatientNumber(patientNumber).executeAsOneOrNull()
        if (existingPatient != null) {
            // Passing uid = null removes the stored UID on both success and failure, so a finished
            // verification never keeps it locally.
            patientQueries.update(
                patientNumber = existingPatient.patientNumber,
                vorname = existingPatient.vorname,
                name = existingPatient.name,
                geburtsdatum = existingPatient.geburtsdatum,
                email = existingPatient.email,
                isDefault = existingPatient.isDefault,
                isVerified = isVerifiedFlag,
                uid = null,
                id = existingPatient.id
            )
        }
    }
}
