package com.example.mydocamann.ui.message

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Reads and writes of the message list's UI state, used by its action and collector classes.

internal fun readSelectionMode(isSelectionMode: State<Boolean>): Boolean = isSelectionMode.value

/**
 * Small setters and readers, so the action and collector classes change the list's UI state only
 * through these functions.
 */
internal fun setShowDeleteDialog(showDeleteDialog: MutableState<Boolean>, show: Boolean) {
    showDeleteDialog.value = show
}

internal fun setAcknowledgementMessage(acknowledgementMessage: MutableState<String>, message: String) {
    acknowledgementMessage.value = message
}

internal fun setShowAcknowledgementDialog(showAcknowledgementDialog: MutableState<Boolean>, show: Boolean) {
    showAcknowledgementDialog.value = show
}
