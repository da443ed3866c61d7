/*
 * Provides a back arrow for a composable slot. The class is itself a composable function value, so
 * an instance can go wherever a `() -> Unit` composable is expected.
 */
package com.example.mydocamann.ui.message

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.example.mydocamann.ui.common.vibrateShort

// Back button
class BackButtonContent(
        private val context: Context,
        private val controller: NavController
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Vibration runs before `popBackStack`, so the feedback fires even when there is nothing
        // left to pop.
        IconButton(
                onClick = {
                    // Single vibration to indicate the back action
                    vibrateShort(context)
                    controller.popBackStack()
                },
                content = { Icon(Icons.Default.ArrowBack, contentDescription = "Zurück") }
        )
    }
}
