/*
 * Click action that vibrates and then asks the view model to toggle the favorite state of the
 * given message.
 */
package com.example.mydocamann.ui.message

import android.content.Context
import com.example.mydocamann.data.Message
import com.example.mydocamann.ui.common.vibrateShort

internal class ToggleFavoriteAction(
    private val context: Context,
    private val viewModel: MessageListViewModel,
    private val message: Message
) : () -> Unit {

    override fun invoke() {
        vibrateShort(context)
        viewModel.toggleFavorite(message)
    }
}
