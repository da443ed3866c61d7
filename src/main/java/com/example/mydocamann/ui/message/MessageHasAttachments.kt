/*
 * Sets the produced state to whether any scan is stored for the given message.
 */
package com.example.mydocamann.ui.message

import androidx.compose.runtime.ProduceStateScope
import com.example.mydocamann.data.Message
import com.example.mydocamann.data.ScanQueries
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<Boolean>.produceHasAttachments(
    scanQueries: ScanQueries,
    message: Message
) {
    // The query runs on the IO dispatcher, off the main thread, and the state keeps its initial
    // value until it finishes.
    value = withContext(Dispatchers.IO) {
        scanQueries.selectScansForMessage(message.id).executeAsList().isNotEmpty()
    }
}
