/*
 * Click handler for a message row: after a short vibration it changes the selection when selection
 * mode is on, and otherwise opens the message's detail screen by its id.
 */
package com.example.mydocamann.ui.message

import android.content.Context
import androidx.compose.runtime.State
import androidx.navigation.NavController
import com.example.mydocamann.data.Message
import com.example.mydocamann.ui.common.vibrateShort
import com.example.mydocamann.ui.nav.Destinations

internal class MessageItemClick(
    private val context: Context,
    private val isSelected: Boolean,
    private val viewModel: MessageListViewModel,
    private val message: Message,
    private val navController: NavController,
    private val isSelectionMode: State<Boolean>
) : () -> Unit {

    override fun invoke() {
        vibrateShort(context)
        if (readSelectionMode(isSelectionMode)) {
            // Tapping a row that is already selected ends selection mode rather than deselecting
            // only that row.
            if (isSelected) {
                viewModel.exitSelectionMode()
            } else {
                viewModel.toggleSelection(message.id)
            }
        } else {
            // The route is MESSAGE_SHOW followed by the id, so id 42 gives MESSAGE_SHOW/42.
            navController.navigate("${Destinations.MESSAGE_SHOW}/${message.id}")
        }
    }
}
