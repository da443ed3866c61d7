/*
 * Holds the message list screen state for one patient: the chosen direction, the favourites-only
 * flag, the type and sort filter, and a multi-selection of message ids. The filter lives in
 * FilterManager; init mirrors its flow into a local copy, and each filter change here is written
 * back through saveFilter. The messages flow re-runs the direction's query and reapplies filtering
 * and sorting whenever any of these inputs changes. Favourite toggles and deletes write through
 * MessageQueries, and the query flow then emits the updated rows.
 */
package com.example.mydocamann.ui.message

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.mydocamann.data.Message
import com.example.mydocamann.data.MessageQueries
import com.example.mydocamann.ui.common.FilterManager
import com.example.mydocamann.ui.common.MessageFilter

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MessageListViewModel(private val messageQueries: MessageQueries, private val patientId: Long, private val filterManager: FilterManager, private val defaultToIn: Boolean) : ViewModel() {
    private val _isSelectionMode = MutableStateFlow(false)
    val isSelectionMode = _isSelectionMode.asStateFlow()

    private val _selectedMessages = MutableStateFlow<Set<Long>>(emptySet())
    val selectedMessages = _selectedMessages.asStateFlow()

    private val _filter = MutableStateFlow(MessageFilter())
    val filter = _filter.asStateFlow()

    private val _messageDirection = MutableStateFlow(MessageDirection.OUT)
    val messageDirection = _messageDirection.asStateFlow()

    private val _showFavoritesOnly = MutableStateFlow(false)
    val showFavoritesOnly = _showFavoritesOnly.asStateFlow()

    init {
        // Direction starts as OUT and is switched to IN when patientId is 0 or defaultToIn is set.
        if (patientId == 0L || defaultToIn) {
            _messageDirection.value = MessageDirection.IN
        }
        viewModelScope.launch {
            // This runs for the view model's lifetime, so any filter saved through FilterManager,
            // including the ones saved below, replaces the local filter.
            filterManager.filterFlow.collect {
                _filter.value = it
            }
        }
    }

    /**
     * flatMapLatest cancels the previous query flow when the direction changes.
     * WhileSubscribed(5000) keeps the query alive for five seconds after the last collector
     * leaves, and emptyList() is shown until the first result arrives.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val messages: StateFlow<List<Message>> = combine(
        messageDirection.flatMapLatest { direction ->
            when (direction) {
                MessageDirection.OUT -> messageQueries.selectAllOutByPatient(patientId)
                MessageDirection.IN -> messageQueries.selectAllInByPatient(patientId)
            }.asFlow().mapToList(Dispatchers.IO)
        },
        _showFavoritesOnly,
        _filter
    ) { messages, favOnly, filter ->
        // Favourite and type filters only apply to outgoing messages
        val filtered = if (messageDirection.value == MessageDirection.IN) {
            messages
        } else if (favOnly) {
            // The value 3 is the one toggleFavorite clears with unsetFavorite, so only those rows
            // pass.
            messages.filter { it.erfolgreichGesendet == 3L }
        } else if (filter.selectedTypes.isEmpty()) {
            messages
        } else {
            messages.filter { message ->
                val typeVal = message.typ.toIntOrNull() ?: -1
                filter.selectedTypes.any { it.value == typeVal }
            }
        }
        // Without descending sort, rows are grouped by typ as a string, so "10" sorts before "2",
        // and are newest first within each group.
        if (filter.sortDescending) filtered.sortedByDescending { it.timestamp } else filtered.sortedWith(compareBy<Message> { it.typ }.thenByDescending { it.timestamp })
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun setMessageDirection(direction: MessageDirection) {
        _messageDirection.value = direction
    }

    fun toggleFavorite(message: Message) {
        viewModelScope.launch(Dispatchers.IO) {
            // Only values 2 and 3 are toggled; any other value leaves the row unchanged.
            if (message.erfolgreichGesendet == 3L) {
                messageQueries.unsetFavorite(message.id)
            } else if (message.erfolgreichGesendet == 2L) {
                messageQueries.setFavorite(message.id)
            }
        }
    }

    fun toggleShowFavoritesOnly() {
        _showFavoritesOnly.value = !_showFavoritesOnly.value
        // Switching favourites on clears and saves an empty filter; switching off restores
        // nothing.
        if (_showFavoritesOnly.value) {
            _filter.value = MessageFilter()
            viewModelScope.launch {
                filterManager.saveFilter(MessageFilter())
            }
        }
    }

    fun toggleType(type: MessageType) {
        val newSelected = _filter.value.selectedTypes.toMutableSet()
        if (newSelected.contains(type)) {
            newSelected.remove(type)
        } else {
            newSelected.add(type)
        }
        _filter.value = _filter.value.copy(selectedTypes = newSelected)
        viewModelScope.launch {
            filterManager.saveFilter(_filter.value)
        }
        // Choosing a type leaves favourites-only mode, so the type filter takes effect.
        _showFavoritesOnly.value = false
    }

    fun toggleSort() {
        val newSort = !_filter.value.sortDescending
        _filter.value = _filter.value.copy(sortDescending = newSort)
        viewModelScope.launch {
            filterManager.saveFilter(_filter.value)
        }
        // Changing the sort also leaves favourites-only mode.
        _showFavoritesOnly.value = false
    }

    fun toggleSelection(messageId: Long) {
        val currentSelected = _selectedMessages.value.toMutableSet()
        if (currentSelected.contains(messageId)) {
            currentSelected.remove(messageId)
        } else {
            currentSelected.add(messageId)
        }
        _selectedMessages.value = currentSelected
        // Removing the last selected id also ends selection mode.
        if (currentSelected.isEmpty()) {
            _isSelectionMode.value = false
        }
    }

    fun enterSelectionMode() {
        _isSelectionMode.value = true
    }

    fun exitSelectionMode() {
        _isSelectionMode.value = false
        _selectedMessages.value = emptySet()
    }

    fun deleteSelectedMessages() {
        viewModelScope.launch {
            // The delete runs before exitSelectionMode clears the ids it used.
            messageQueries.delete(_selectedMessages.value.toList())
            exitSelectionMode()
        }
    }
}
