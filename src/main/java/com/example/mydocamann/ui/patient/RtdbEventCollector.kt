/*
 * Writes verification events from a collected flow into shared screen state; any value that is not
 * a VerificationEvent is ignored and leaves the state unchanged.
 */
package com.example.mydocamann.ui.patient

import androidx.compose.runtime.MutableState
import com.example.mydocamann.ui.common.VerificationEvent
import kotlinx.coroutines.flow.FlowCollector

internal class RtdbEventCollector(
    private val screenState: MutableState<RtdbScreenState>
) : FlowCollector<Any> {
    override suspend fun emit(value: Any) {
        if (value is VerificationEvent) {
            val payload = value.payload
            // Only the exact string "0" counts as success; any other code, including "00", becomes
            // Failure.
            if (payload.resultcode == "0") {
                screenState.value = RtdbScreenState.Success(payload)
            } else {
                screenState.value = RtdbScreenState.Failure(payload)
            }
        }
    }
}
