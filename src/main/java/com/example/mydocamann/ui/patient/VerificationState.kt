/*
 * Models verification as four states in a closed set; Polling, Success and Failure carry a
 * message, while Waiting and Failure carry optional debug text.
 */
package com.example.mydocamann.ui.patient

// Mögliche Verifizierungszustände
sealed class VerificationState {
    data class Waiting(val debugMessage: String? = null) : VerificationState()
    data class Polling(val message: String) : VerificationState()
    data class Success(val message: String) : VerificationState()
    data class Failure(val message: String, val debugMessage: String? = null) : VerificationState()
}
