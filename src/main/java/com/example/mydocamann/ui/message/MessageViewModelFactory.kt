/*
 * Lets a ViewModelProvider build MessageViewModel from the patient and message query objects it
 * needs.
 */
package com.example.mydocamann.ui.message

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.mydocamann.data.MessageQueries
import com.example.mydocamann.data.PatientQueries

class MessageViewModelFactory(private val patientQueries: PatientQueries, private val messageQueries: MessageQueries) : ViewModelProvider.Factory {
    override fun <T: ViewModel> create(modelClass: Class<T>): T {
        // Requests for MessageViewModel or any of its supertypes pass. Any other class throws
        // before the unchecked cast.
        if (!modelClass.isAssignableFrom(MessageViewModel::class.java))
            throw IllegalArgumentException("Unknown ViewModel class")
        return MessageViewModel(patientQueries, messageQueries) as T
    }
}
