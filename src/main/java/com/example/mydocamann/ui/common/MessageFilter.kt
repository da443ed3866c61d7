/*
 * Sort direction and type selection; the defaults match FilterManager's fallbacks.
 */
package com.example.mydocamann.ui.common

import com.example.mydocamann.ui.message.MessageType

data class MessageFilter(
    val sortDescending: Boolean = true,
    val selectedTypes: Set<MessageType> = emptySet()
)
