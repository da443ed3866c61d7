/*
 * Holds a verification reply as four strings: patient number, uid, result code and text.
 */
package com.example.mydocamann.network.dto

data class VerificationResponsePayload(
    val patientNumber: String,
    val uid: String,
    val resultcode: String,
    val resulttext: String
)
