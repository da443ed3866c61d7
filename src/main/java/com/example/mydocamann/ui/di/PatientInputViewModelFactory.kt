/*
 * Supplies PatientInputViewModel instances to the lifecycle ViewModel provider. Each one is built
 * from the patient and message query objects given to this factory.
 */
package com.example.mydocamann.ui.di

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.mydocamann.data.MessageQueries
import com.example.mydocamann.data.PatientQueries
import com.example.mydocamann.ui.patient.PatientInputViewModel

class PatientInputViewModelFactory(
    private val patientQueries: PatientQueries,
    private val messageQueries: MessageQueries
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any requested class that PatientInputViewModel can be assigned to gets a new instance.
        // Every other class ends in an IllegalArgumentException.
        if (modelClass.isAssignableFrom(PatientInputViewModel::class.java)) {
            return PatientInputViewModel(patientQueries, messageQueries) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
