/*
 * Lets ViewModelProvider create PatListViewModel, which needs a constructor argument, by handing
 * every instance the PatientQueries given to this factory.
 */
package com.example.mydocamann.ui.patient

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.example.mydocamann.data.PatientQueries

class PatListViewModelFactory(
    private val patientQueries: PatientQueries
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Only requests for PatListViewModel or one of its supertypes succeed; any other class
        // reaches the exception below.
        if (modelClass.isAssignableFrom(PatListViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return PatListViewModel(patientQueries) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
