package com.example.mydocamann.ui.common

/**
 * Posted on UiEventBus for a short message that the activity shows as a toast.
 */
data class ToastEvent(val message: String)
