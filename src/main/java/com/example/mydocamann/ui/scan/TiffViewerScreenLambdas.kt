package com.example.mydocamann.ui.scan

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// The TIFF viewer's constant composable lambdas that ComposableSingletons$TiffViewerScreenKt
// caches: title, back icon, loading indicator and the text for a file that can't be shown.

class `ComposableSingletons$TiffViewerScreenKt$1` {
    /**
     * Each INSTANCE is created once, so every recomposition reuses the same lambda object.
     */
    companion object {
        val INSTANCE: @Composable () -> Unit = { Text("TIFF-Ansicht") }
    }
}

class `ComposableSingletons$TiffViewerScreenKt$2` {
    companion object {
        val INSTANCE: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück") }
    }
}

class `ComposableSingletons$TiffViewerScreenKt$3` {
    companion object {
        /**
         * This shows while decoding, before any Result exists.
         */
        val INSTANCE: @Composable () -> Unit = { CircularProgressIndicator() }
    }
}

class `ComposableSingletons$TiffViewerScreenKt$4` {
    companion object {
        /**
         * This shows when the Result holds no image.
         */
        val INSTANCE: @Composable () -> Unit = { Text("Die Datei kann nicht angezeigt werden.") }
    }
}
