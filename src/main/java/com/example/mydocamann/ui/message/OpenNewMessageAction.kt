/*
 * Copies a message's text and type into the current back stack entry's saved state under copy_text
 * and copy_type, then calls onNewMessage with the patient id.
 */
package com.example.mydocamann.ui.message

import androidx.navigation.NavController
import com.example.mydocamann.data.Message

internal class OpenNewMessageAction(
    private val navController: NavController,
    private val message: Message,
    private val onNewMessage: (Long?) -> Unit,
    private val patientId: Long?
) : () -> Unit {

    override fun invoke() {
        // With no current back stack entry, the copy is skipped but onNewMessage still runs.
        navController.currentBackStackEntry?.savedStateHandle?.set("copy_text", message.text)
        navController.currentBackStackEntry?.savedStateHandle?.set("copy_type", message.typ)
        onNewMessage(patientId)
    }
}
