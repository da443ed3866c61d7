/*
 * Saves an outgoing message and its scans to the local database, then sends the patient data and
 * attachments through `MailSender`. One random UUID identifies both the local row and the sent
 * payload. The row's sent flag is set only from the success callback.
 */
package com.example.mydocamann.ui.message

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.mydocamann.data.MessageQueries
import com.example.mydocamann.data.Patient
import com.example.mydocamann.data.Scan
import com.example.mydocamann.data.ScanQueries
import com.example.mydocamann.network.MailSender
import com.example.mydocamann.network.dto.AttachmentPayload
import com.example.mydocamann.network.dto.PatientPayload
import com.example.mydocamann.ui.settings.SettingsDataStore
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.firstOrNull

suspend fun saveMessageAndSend(

    context: Context,
    patient: Patient,
    attachments: List<AttachmentPayload>,
    scope: CoroutineScope,
    messageQueries: MessageQueries,
    patientId: Long,
    scans: List<Scan>,
    selectedType: MutableState<MessageType>,
    messageText: MutableState<String>,
    scanQueries: ScanQueries,
    onMessageSaved: (Boolean) -> Unit,
    isCopy: MutableState<Boolean>,

) {
    val deliveryId = UUID.randomUUID().toString()
    // Takes the first value the stored-token flow emits; if the flow completes without emitting,
    // this is null and the payload carries null.
    val userToken = SettingsDataStore(context).fcmToken.firstOrNull()

    val messageId = withContext(Dispatchers.IO) {
        // This inserts the message into the local SQLite database through “messageQueries.insert(...)”
        messageQueries.insert(
            patientId = patientId,
            typ = selectedType.value.value.toString(),
            text = messageText.value,
            uid = deliveryId,
            ruid = "",
            direction = 0L,
            timestamp = System.currentTimeMillis(),
            erfolgreichGesendet = 0L
        )
        // This must run straight after the message insert, because once the scan rows below are
        // inserted the last insert id would belong to a scan row.
        val id = messageQueries.lastInsertId().executeAsOne()
        // Attach the scans to the newly inserted message
        scans.forEach { scan ->
            scanQueries.insertScan(
                message_id = id,
                file_path = scan.file_path,
                timestamp = scan.timestamp
            )
        }
        id
    }

    // `subject` takes the raw type value, while the database row above stored its string form.
    val payload = PatientPayload(

        subject = selectedType.value.value,
        patientNumber = patient.patientNumber,
        vorname = patient.vorname,
        name = patient.name,
        gebdat = patient.geburtsdatum,
        email = patient.email,
        message = messageText.value,
        attachments = attachments,
        uid = deliveryId,
        verified = patient.isVerified.toInt(),
        fcmToken = userToken
    )
    // The third argument is passed by position between named ones, which Kotlin accepts only
    // because it sits in its declared position.
    MailSender.send(
        payload = payload,
        context = context,
        scope = scope,
        "Nachricht erfolgreich übermittelt",
        onSuccess = {
            scope.launch(Dispatchers.IO) {
                // This runs in a new IO coroutine, so `onMessageSaved` below is called without
                // waiting for this update to finish.
                messageQueries.updateSentStatus(messageId) // Updates record after successful send

            }
            onMessageSaved(isCopy.value)
        },

    )
}
