/*
 * Immutable value holder for one message row, with equality and copy supplied by the data class.
 */
package com.example.mydocamann.data

data class Message(
    val id: Long,
    val patientId: Long,
    val typ: String,
    val text: String,
    val uid: String,
    val ruid: String?,
    val direction: Long?,
    val timestamp: Long,
    val erfolgreichGesendet: Long,
)
