/*
 * Models a screen's states: waiting, a timeout with a message, or a failure or success that
 * carries a VerificationResponsePayload.
 */
package com.example.mydocamann.ui.patient

import com.example.mydocamann.network.dto.VerificationResponsePayload

sealed class RtdbScreenState {
    object Waiting : RtdbScreenState()
    data class TimeOut(val message: String) : RtdbScreenState()
    data class Failure(val verificationResponsePayload: VerificationResponsePayload) : RtdbScreenState()
    data class Success(val verificationResponsePayload: VerificationResponsePayload) : RtdbScreenState()
}
