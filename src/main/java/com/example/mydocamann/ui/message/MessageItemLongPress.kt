/*
 * Long-press handler: it vibrates and then, only outside selection mode, enters selection mode and
 * selects the pressed message.
 */
package com.example.mydocamann.ui.message

import android.content.Context
import androidx.compose.runtime.State
import com.example.mydocamann.data.Message
import com.example.mydocamann.ui.common.vibrateShort

internal class MessageItemLongPress(
    private val context: Context,
    private val viewModel: MessageListViewModel,
    private val message: Message,
    private val isSelectionMode: State<Boolean>
) : () -> Unit {

    override fun invoke() {
        vibrateShort(context, 300)
        // Inside selection mode a long press does nothing beyond the vibration.
        if (!readSelectionMode(isSelectionMode)) {
            viewModel.enterSelectionMode()
            viewModel.toggleSelection(message.id)
        }
    }
}
