package com.example.mydocamann.ui.patient

// Datenklasse für API-Antwort
data class VerificationResult(
    val uid: String,
    val resultcode: Int,
    val resulttext: String,
    val timestamp: String
)
