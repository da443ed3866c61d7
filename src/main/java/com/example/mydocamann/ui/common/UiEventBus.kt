/*
 * Global event stream with no replay or buffer: post suspends until active collectors receive, and
 * events posted with no collector are lost.
 */
package com.example.mydocamann.ui.common

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object UiEventBus {
    private val _events = MutableSharedFlow<Any>()
    val events = _events.asSharedFlow()

    suspend fun post(event: Any) {
        _events.emit(event)
    }
}
