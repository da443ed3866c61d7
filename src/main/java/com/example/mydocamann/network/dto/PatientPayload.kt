/*
 * Describes a patient record for sending, where every field after email has a default, so callers
 * need only give subject, number, names, birth date and email.
 */
package com.example.mydocamann.network.dto

import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * Unless passed in, each new instance gets a fresh random uid and the current time in
 * milliseconds.
 */
data class PatientPayload(
    val subject: Int,
    val patientNumber: Long,
    val vorname: String,
    val name: String,
    val gebdat: String,
    val email: String,
    val message: String? = null,
    val attachments: List<AttachmentPayload>? = listOf(),
    val uid: String? = UUID.randomUUID().toString(),
    @SerializedName("verified")
    val verified: Int = 0,
    val fcmToken: String? = "",
    val source: String = "SampleClinic-app",
    val timestamp: Long = System.currentTimeMillis()
)
