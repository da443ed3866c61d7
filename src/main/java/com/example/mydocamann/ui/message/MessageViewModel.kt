package com.example.mydocamann.ui.message

import androidx.lifecycle.ViewModel
import com.example.mydocamann.data.MessageQueries
import com.example.mydocamann.data.PatientQueries
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * ViewModel to hold and manage the state of the Message Composer UI.
 * Uses StateFlow for efficient, reactive state handling.
 */
class MessageViewModel(
    private val patientQueries: PatientQueries,
    private val messageQueries: MessageQueries
) : ViewModel() {

    // Current text content of the message
    private val _textState = MutableStateFlow("")
    val textState: StateFlow<String> = _textState.asStateFlow()

    // Current selected message type
    private val _typeState = MutableStateFlow(MessageType.SONSTIGES)
    val typeState: StateFlow<MessageType> = _typeState.asStateFlow()

    /**
     * Update the message text.
     */
    fun onTextChanged(newText: String) {
        _textState.value = newText
    }

    /**
     * Update the selected message type.
     */
    fun onTypeChanged(newType: MessageType) {
        _typeState.value = newType
    }

    /**
     * Applies copied data (text and category) to the ViewModel state.
     */
    fun applyCopyData(text: String?, typeString: String?) {
        // A null argument leaves the matching state unchanged.
        text?.let { _textState.value = it }
        typeString?.let { type ->
            val typeInt = type.toIntOrNull() ?: MessageType.SONSTIGES.value
            // A number matching no entry, e.g. "7", also falls back to SONSTIGES.
            _typeState.value = MessageType.entries.firstOrNull { it.value == typeInt }
                ?: MessageType.SONSTIGES
        }
    }

}
