/*
 * Handles Firebase Cloud Messaging pushes and routes each by its "typ" data field: types 2, 4 and
 * 5 carry an encrypted payload plus a pubKey that KeyManager decrypts and Gson parses, while any
 * other data message is read as plain fields. A push with no data at all triggers a sync request
 * through MailSender. Inbox entries are never written here directly but enqueued as a
 * SaveMessageWorker job, while verification and acknowledgement results update the database in
 * place and post UI events. All background work runs in one scope whose job is cancelled in
 * onDestroy.
 */
package com.example.mydocamann.network

import android.util.Log
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.example.mydocamann.crypto.KeyManager
import com.example.mydocamann.data.DatabaseManager
import com.example.mydocamann.network.dto.Base64Request
import com.example.mydocamann.network.dto.PatientPayload
import com.example.mydocamann.network.dto.VerificationResponsePayload
import com.example.mydocamann.ui.common.AcknowledgementEvent
import com.example.mydocamann.ui.common.UiEventBus
import com.example.mydocamann.ui.common.VerificationEvent
import com.example.mydocamann.ui.settings.SettingsDataStore
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import okhttp3.internal.toLongOrDefault

class MyFirebaseMessagingService : FirebaseMessagingService() {

    private val TAG = "MyFirebaseMsgService"
    /**
     * A SupervisorJob keeps one failing launch from cancelling the others.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.IO + job)

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the job stops any send, acknowledgement, event post or DataStore write still
        // running in the scope.
        job.cancel()
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "Refreshed token received.")
        // The stored token is read back later as fcmToken by the tickle sync and the type-2 error
        // report.
        scope.launch { SettingsDataStore(applicationContext).saveFcmToken(token) }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.d(TAG, "From: ${remoteMessage.from}")

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Received data payload with keys: ${remoteMessage.data.keys}")
            
            // Any other value, including a missing typ, falls through to the standard handler.
            when (remoteMessage.data["typ"]) {
                "2" -> handleType2Message(remoteMessage)
                "4" -> handleVerificationResponse(remoteMessage)
                "5" -> handleAcknowledgementResponse(remoteMessage)
                else -> handleStandardMessage(remoteMessage)
            }
        } else {
            // No data payload, this is likely a tickle
            Log.d(TAG, "Tickle notification received.")
            handleTickle()
        }
    }

    private fun handleTickle() {
        scope.launch {
            try {
                val context = applicationContext
                // first() waits for the first stored value; a failure here or while building the
                // payload is caught and logged below.
                val fcmToken = SettingsDataStore(context).fcmToken.first()
                
                // Spezielles Sync-Paket (typ -2)
                val syncPayload = PatientPayload(
                    subject = -2,
                    patientNumber = 0L,
                    name = "",
                    vorname = "",
                    email = "",
                    gebdat = "",
                    uid = "",
                    fcmToken = fcmToken
                )

                // The launching coroutine is passed as the scope, so anything MailSender starts in
                // it stays a child of the service job. Every identifying field is empty or zero;
                // only the token carries information.
                MailSender.send(
                    payload = syncPayload,
                    context = context,
                    scope = this,
                    onSuccess = {
                        Log.d("Sync", "Tickle-Sync-Request erfolgreich abgesetzt")
                    },
                    onError = { e ->
                        Log.e("Sync", "Fehler beim Tickle-Sync: ${e.message}")
                    },
                    typ = -2
                )
            } catch (e: Exception) {
                Log.e("FCM", "Fehler beim Tickle-Sync: ${e.message}")
            }
        }
    }

    private fun handleType2Message(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        val encryptedPayload = data["payload"]
        val pubKey = data["pubKey"]

        if (encryptedPayload == null || pubKey == null) {
            Log.e(TAG, "Type 2 message missing payload or pubKey")
            return
        }
        
        try {
            // Handles a key shaped like a Python bytes literal: the b' prefix and trailing quote
            // are cut off and every literal backslash-n pair is removed, not real newlines. For
            // example b'AB\nCD' becomes ABCD.
            val cleanedPubKey = if (pubKey.startsWith("b'") && pubKey.endsWith("'")) {
                pubKey.substring(2, pubKey.length - 1).replace("\\n", "")
            } else {
                pubKey
            }
            
            val decryptedPayloadJson = KeyManager.decrypt(encryptedPayload, cleanedPubKey, applicationContext)
            val gson = Gson()
            // Gson reads untyped JSON numbers as Double, so a patientNumber of 42 arrives as 42.0.
            // The next line therefore goes 42.0 → "42.0" → 42.0 → 42. A missing or non-numeric
            // value becomes -1.
            val payloadMap: Map<String, Any> = gson.fromJson(decryptedPayloadJson, object : TypeToken<Map<String, Any>>() {}.type)

            val patientId = payloadMap["patientNumber"]?.toString()?.toDoubleOrNull()?.toLong() ?: -1L
            val uid = payloadMap["uid"] as? String ?: ""
            // The uid names the message in the acknowledgement, so without it the message is
            // neither stored nor acknowledged.
            if (uid.isEmpty()) {
                Log.w(TAG, "Type 2 message missing uid after decryption. Parsed patientId: $patientId")
                return
            }

            // Only 0 skips the lookup and is stored as is. The fallback -1 is looked up like any
            // other number.
            if (patientId != 0L) {
                val patientExists = DatabaseManager.database.patientQueries.selectByPatientNumber(patientId).executeAsOneOrNull() != null
                if (!patientExists) {
                    Log.e(TAG, "Patient with ID $patientId not found. Sending error message.")
                    scope.launch {
                        try {
                            // firstOrNull lets the report go out with a null token instead of
                            // failing.
                            val fcmToken = SettingsDataStore(applicationContext).fcmToken.firstOrNull()
                            val errorPayload = PatientPayload(
                                subject = -99,
                                patientNumber = patientId,
                                name = "",
                                vorname = "",
                                email = "",
                                gebdat = "",
                                uid = uid,
                                fcmToken = fcmToken
                            )
                            MailSender.send(errorPayload, applicationContext, this, onSuccess = {
                                Log.d(TAG, "Successfully sent error report for invalid patient ID $patientId")
                            }, onError = {
                                Log.e(TAG, "Error sending error report for invalid patient ID $patientId", it)
                            }, typ = -99)
                        } catch (e: Exception) {
                            Log.e(TAG, "Error creating error report for invalid patient ID $patientId", e)
                        }
                    }
                    // Returning here means a message for an unknown patient is neither saved nor
                    // acknowledged; only the -99 report is sent.
                    return
                }
            }

            val title = payloadMap["title"] as? String ?: ""
            val body = payloadMap["body"] as? String ?: ""
            val refuid = payloadMap["refuid"] as? String ?: ""

            // The save is only enqueued, so the acknowledgement below is sent without waiting for
            // the worker to finish.
            saveMessageToInbox(patientId, title, body, uid, refuid)

            // --- Create and send acknowledgement ---
            scope.launch {
                try {
                    // The acknowledgement is sent unencrypted as typ -3 through DocRtdbClient
                    // rather than MailSender. It pairs the plain uid with this device's own public
                    // key.
                    val publicKeyBase64 = KeyManager.getPublicKeyBase64(applicationContext)
                    val ackRequest = Base64Request(
                        typ = -3,
                        payload = uid, // The uid of the message being acknowledged
                        pubKey = publicKeyBase64,
                    )
                    val response = DocRtdbClient.send(ackRequest)
                    if (response.isSuccessful) {
                        Log.d(TAG, "Successfully acknowledged message $uid for patient $patientId")
                    } else {
                        Log.e(TAG, "Error acknowledging message $uid, Code: ${response.code()}")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error creating acknowledgement for $uid", e)
                }
            }

        } catch (e: Exception) {
            // Failures in decryption, JSON parsing or the patient lookup all land here, and the
            // message is dropped after logging.
            Log.e(TAG, "Error handling type 2 message", e)
        }
    }

    private fun handleVerificationResponse(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        val encryptedPayloadBase64 = data["payload"]
        val pubKeyBase64 = data["pubKey"]

        if (encryptedPayloadBase64 == null || pubKeyBase64 == null) {
            Log.e(TAG, "Verification response missing payload or pubKey")
            return
        }
        try {
            // Unlike types 2 and 5, the pubKey is passed on without stripping a b'...' wrapper.
            val decryptedJson = KeyManager.decrypt(encryptedPayloadBase64, pubKeyBase64, applicationContext)
            val verificationPayload = Gson().fromJson(decryptedJson, VerificationResponsePayload::class.java)

            // Post the event to the UI Event Bus
            scope.launch {
                // The UI event is posted whatever happens afterwards, even if the patient number
                // cannot be parsed or no row matches.
                UiEventBus.post(VerificationEvent(verificationPayload))
            }

            // Only the exact string "0" counts as verified; every other result code stores 0.
            val isVerified = if (verificationPayload.resultcode == "0") 1L else 0L
            // A plain integer string such as "42" parses, but "42.0" or an empty string gives null
            // and only the error is logged.
            val patientNumber = verificationPayload.patientNumber.toLongOrNull()

            if (patientNumber != null) {
                Log.d(TAG, "Verification response for patient: $patientNumber, resultcode=${verificationPayload.resultcode}")

                // If no stored patient matches, nothing is written and nothing is logged beyond
                // the line above.
                val dbPatient = DatabaseManager.database.patientQueries.selectByPatientNumber(patientNumber).executeAsOneOrNull()
                if (dbPatient != null) {

                    // The update rewrites every column from the stored row so only isVerified
                    // changes, except uid, which is cleared.
                    DatabaseManager.database.patientQueries.update(
                        patientNumber = dbPatient.patientNumber,
                        vorname = dbPatient.vorname,
                        name = dbPatient.name,
                        email = dbPatient.email,
                        geburtsdatum = dbPatient.geburtsdatum,
                        uid = null,
                        isDefault = dbPatient.isDefault,
                        isVerified = isVerified, // Correctly set the verification status
                        id = dbPatient.id
                    )
                    Log.d(TAG, "Patient $patientNumber verification status updated to $isVerified.")
                }

            } else {
                Log.e(TAG, "Invalid patient number in verification response.")
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error handling verification response", e)
        }
    }

    private fun handleAcknowledgementResponse(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        val encryptedPayload = data["payload"]
        val pubKey = data["pubKey"]

        if (encryptedPayload == null || pubKey == null) {
            Log.e(TAG, "Acknowledgement response missing payload or pubKey")
            return
        }
        try {
            val cleanedPubKey = if (pubKey.startsWith("b'") && pubKey.endsWith("'")) {
                pubKey.substring(2, pubKey.length - 1).replace("\\n", "")
            } else {
                pubKey
            }
            
            val decryptedPayloadJson = KeyManager.decrypt(encryptedPayload, cleanedPubKey, applicationContext)
            // The acknowledgement is decoded with the verification payload class; only resultcode,
            // uid, resulttext and patientNumber are read.
            val ackPayload = Gson().fromJson(decryptedPayloadJson, VerificationResponsePayload::class.java)

            // Both a success code and a non-empty uid are needed before the message row is marked
            // acknowledged.
            if (ackPayload.resultcode == "0" && ackPayload.uid.isNotEmpty()) {
                 DatabaseManager.database.messageQueries.updateAcknowledgedStatus(ackPayload.uid)
                 Log.d(TAG, "Successfully updated acknowledged status for message with uid: ${ackPayload.uid}")
                 
                 // Post event for UI feedback
                 scope.launch {
                     UiEventBus.post(AcknowledgementEvent(ackPayload.resulttext))
                 }
            } else {
                Log.w(TAG, "Acknowledgement failed or uid missing for patient ${ackPayload.patientNumber}: ${ackPayload.resulttext}")
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error handling acknowledgement response", e)
        }
    }

    private fun handleStandardMessage(remoteMessage: RemoteMessage) {
        // Default to notification payload, then override with data payload if available.
        var title: String = remoteMessage.notification?.title ?: ""
        var body: String = remoteMessage.notification?.body ?: ""
        // The random uid stays only if the data has no uid key. Unlike title, body and refuid, a
        // present but empty uid still replaces it.
        var uid: String = UUID.randomUUID().toString()
        var refuid: String = ""

        // A missing or non-numeric patientNumber both become 0, which blocks the save below.
        val patientId = remoteMessage.data["patientNumber"]?.toLongOrDefault(0L) ?: 0L

        remoteMessage.data["title"]?.let {
            if (it.isNotEmpty()) title = it
        }
        remoteMessage.data["body"]?.let {
            if (it.isNotEmpty()) body = it
        }
        remoteMessage.data["uid"]?.let {
            uid = it
        }
        remoteMessage.data["refuid"]?.let {
            if (it.isNotEmpty()) refuid = it
        }

        if (patientId != 0L) {
            saveMessageToInbox(patientId, title, body, uid, refuid)
        } else {
            // A push that has only a notification block and no patientNumber is logged and dropped
            // here.
            Log.w(TAG, "Incoming message is missing required data fields.")
        }
    }

    /**
     * Both callers pass uid and refuid explicitly, so the defaults apply only to calls that leave
     * them out.
     */
    private fun saveMessageToInbox(patientId: Long, title: String, body: String, uid: String = UUID.randomUUID().toString(), refuid: String = "") {
        Log.d(TAG, "Enqueuing work to save message for patientId: $patientId")

        // The timestamp is taken when the work is enqueued, not when the worker runs. direction
        // and erfolgreichGesendet are stored as Long values 1 and 0.
        val workData = workDataOf(
            "patientId" to patientId,
            "typ" to title, // Note: Storing the notification title into the 'typ' field.
            "title" to title,
            "body" to body,
            "uid" to uid,
            "refuid" to refuid,
            "direction" to 1L, // 1 = incoming
            "timestamp" to System.currentTimeMillis(),
            "erfolgreichGesendet" to 0L
        )

        val request = OneTimeWorkRequestBuilder<SaveMessageWorker>()
            .setInputData(workData)
            .build()

        // enqueue returns at once, and WorkManager keeps the request, so the save can still run
        // after this service is destroyed.
        WorkManager.getInstance(applicationContext).enqueue(request)
    }
}
