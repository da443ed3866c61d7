package com.example.mydocamann.ui.common

/**
 * Posted on UiEventBus when the server acknowledges a sent message; message is its result text.
 */
data class AcknowledgementEvent(val message: String)
