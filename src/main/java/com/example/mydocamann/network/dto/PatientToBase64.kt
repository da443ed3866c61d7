/*
 * Serializes a Patient to JSON with Gson, then Base64-encodes the UTF-8 bytes.
 */
package com.example.mydocamann.network.dto

import android.util.Base64
import com.example.mydocamann.data.Patient
import com.google.gson.Gson

fun patientToBase64(patient: Patient): String {
    val json = Gson().toJson(patient)
    val bytes = json.toByteArray(Charsets.UTF_8)
    // NO_WRAP leaves out line breaks, so the result is one unbroken string.
    return Base64.encodeToString(bytes, Base64.NO_WRAP)
}
