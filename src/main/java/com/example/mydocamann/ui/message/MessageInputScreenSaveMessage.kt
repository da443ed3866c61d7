/*
 * Packs every value saveMessageAndSend needs into one object whose type is a suspend function of a
 * CoroutineScope. It can therefore be handed to a coroutine builder as its block, and calling it
 * forwards all fields in one call.
 */
package com.example.mydocamann.ui.message

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.mydocamann.data.MessageQueries
import com.example.mydocamann.data.Patient
import com.example.mydocamann.data.Scan
import com.example.mydocamann.data.ScanQueries
import com.example.mydocamann.network.dto.AttachmentPayload
import kotlinx.coroutines.CoroutineScope

/**
 * The compose screen's save, launched as a coroutine: saves the message with its scans and sends
 * it (saveMessageAndSend).
 */
internal class MessageInputScreenSaveMessage(
    private val context: Context,
    private val currentPatient: Patient,
    private val attachments: List<AttachmentPayload>,
    private val scope: CoroutineScope,
    private val messageQueries: MessageQueries,
    private val patientId: Long,
    private val scans: List<Scan>,
    private val selectedType: MutableState<MessageType>,
    private val messageText: MutableState<String>,
    private val scanQueries: ScanQueries,
    private val onMessageSaved: (Boolean) -> Unit,
    private val isCopy: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {

    /**
     * saveMessageAndSend receives the scope given to the constructor, not the coroutineScope this
     * invoke is called with.
     */
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        saveMessageAndSend(context, currentPatient, attachments, scope, messageQueries, patientId, scans,
            selectedType, messageText, scanQueries, onMessageSaved, isCopy)
    }
}
