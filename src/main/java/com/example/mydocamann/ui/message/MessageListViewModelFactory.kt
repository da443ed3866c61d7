/*
 * Lets a ViewModelProvider build MessageListViewModel with a message query object, patient id,
 * filter manager and default flag, none of which a no-argument constructor could supply.
 */
package com.example.mydocamann.ui.message

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.mydocamann.data.MessageQueries
import com.example.mydocamann.ui.common.FilterManager

class MessageListViewModelFactory(private val messageQueries: MessageQueries, private val patientId: Long, private val filterManager: FilterManager, private val defaultToIn: Boolean) : ViewModelProvider.Factory {
    override fun <T: ViewModel> create(modelClass: Class<T>): T {
        // A request for MessageListViewModel or any supertype, including ViewModel itself, passes.
        // Any other class throws, so the unchecked cast below only sees compatible types.
        if (!modelClass.isAssignableFrom(MessageListViewModel::class.java))
            throw IllegalArgumentException("Unknown ViewModel class")
        return MessageListViewModel(messageQueries, patientId, filterManager, defaultToIn) as T
    }
}
