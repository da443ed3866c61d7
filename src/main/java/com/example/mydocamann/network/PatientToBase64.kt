/*
 * Serializes a Patient to JSON with Gson and returns its UTF-8 bytes as single-line Base64, since
 * NO_WRAP omits line breaks.
 */
package com.example.mydocamann.network

import android.util.Base64

import com.example.mydocamann.data.Patient
import com.google.gson.Gson

import kotlin.text.Charsets

fun patientToBase64(patient: Patient): String {
    val json = Gson().toJson(patient)
    val bytes = json.toByteArray(Charsets.UTF_8)
    return Base64.encodeToString(bytes, Base64.NO_WRAP)
}
