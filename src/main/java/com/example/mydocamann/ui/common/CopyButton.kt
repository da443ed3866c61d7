/*
 * An icon button with the copy icon, labelled Kopieren; what a tap does is left entirely to the
 * onClick the caller passes.
 */
package com.example.mydocamann.ui.common

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** Copies a message into a new one. */
@Composable
fun CopyButton(onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(Icons.Default.ContentCopy, contentDescription = "Kopieren")
    }
}
