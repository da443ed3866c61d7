/*
 * Immutable holder for one patient row, where isDefault and isVerified are Long values, not
 * booleans.
 */
package com.example.mydocamann.data

data class Patient(
    val id: Long,
    val patientNumber: Long,
    val vorname: String,
    val name: String,
    val geburtsdatum: String,
    val email: String,
    val isDefault: Long,
    val isVerified: Long,
    val uid: String?,
)
