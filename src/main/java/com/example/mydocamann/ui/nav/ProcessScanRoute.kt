/*
 * Reads the captured image URI and gives ProcessScanScreen a callback that either stores the scan
 * path in the message input entry's saved state and pops two entries, or pops one.
 */
package com.example.mydocamann.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.mydocamann.ui.scan.ProcessScanScreen

/**
 * Route of the screen that processes a captured image.
 */
@Composable
internal fun AnimatedContentScope.ProcessScanRoute(
    backStackEntry: NavBackStackEntry,
    navController: NavHostController
) {
    // A missing argument becomes an empty string.
    val imageUri = backStackEntry.arguments?.getString("imageUri") ?: ""
    val onScanComplete: (String) -> Unit = remember(navController) { { scanPath: String ->
        val patientId =
            navController.previousBackStackEntry?.arguments?.getLong("patientId")
        // getLong yields 0L for a missing key, so this is null only when there is no previous
        // entry or it has no arguments.
        if (patientId != null) {
            // Hands the scan result to the message input screen and goes back two screens
            navController.getBackStackEntry("${Destinations.MESSAGE_INPUT}/$patientId")
                .savedStateHandle["new_scan_path"] = scanPath
            navController.popBackStack()
            navController.popBackStack()
        } else {
            navController.popBackStack()
        }
    } }
    ProcessScanScreen(
        navController = navController,
        imageUri = imageUri,
        onScanProcessed = onScanComplete
    )
}
