/*
 * Renders the scan at a given list index as a thumbnail. Clicking shows a short "Scan" toast, and
 * the remove callback does nothing.
 */
package com.example.mydocamann.ui.message

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.mydocamann.data.Scan
import com.example.mydocamann.ui.scan.ScanThumbnail

// Renders one scan thumbnail inside a lazy list
class ScanItemContent(
    private val items: List<Scan>,
    private val context: Context

) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within the items list; otherwise this throws.
        val item = items[index]

        // Keyed on context, so the same click lambda is reused across recompositions until the
        // context changes.
        val onClick = remember<() -> Unit>(context) {
            { Toast.makeText(context, "Scan", Toast.LENGTH_SHORT).show() }
         }
        // Remembered without keys, so one no-op instance is kept for as long as this item stays in
        // composition.
        val onLongPress = remember<() -> Unit> { {} }

        ScanThumbnail(

            scan = item,

            onScanClick = onClick,

            onRemove = onLongPress

        )
    }
}
