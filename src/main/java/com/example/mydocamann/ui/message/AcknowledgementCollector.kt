/*
 * Turns a flow of events into dialog state: only AcknowledgementEvent values write their message
 * into the shared state and raise the show flag, and any other emitted value is dropped.
 */
package com.example.mydocamann.ui.message

import androidx.compose.runtime.MutableState
import com.example.mydocamann.ui.common.AcknowledgementEvent
import kotlinx.coroutines.flow.FlowCollector

internal class AcknowledgementCollector<T>(
    private val acknowledgementMessage: MutableState<String>,
    private val showAcknowledgementDialog: MutableState<Boolean>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        if (value is AcknowledgementEvent) {
            setAcknowledgementMessage(acknowledgementMessage, value.message)
            setShowAcknowledgementDialog(showAcknowledgementDialog, true)
        }
    }
}
