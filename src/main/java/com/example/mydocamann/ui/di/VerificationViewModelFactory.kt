/*
 * Supplies VerificationViewModel instances to the lifecycle ViewModel provider. Each one is built
 * from the patient query object held by this factory.
 */
package com.example.mydocamann.ui.di

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.mydocamann.data.PatientQueries
import com.example.mydocamann.ui.patient.VerificationViewModel

class VerificationViewModelFactory(
    private val patientQueries: PatientQueries
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Only classes that VerificationViewModel can be assigned to are served. Every other class
        // throws an IllegalArgumentException.
        if (modelClass.isAssignableFrom(VerificationViewModel::class.java)) {
            return VerificationViewModel(patientQueries) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
