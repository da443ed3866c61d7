/*
 * Hosts ScanScreen for one patient and hands a finished scan's path back to the previous screen
 * through its saved state, then pops back.
 */
package com.example.mydocamann.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.mydocamann.ui.scan.ScanScreen

@Composable
internal fun AnimatedContentScope.GoogleScanDestination(
    backStackEntry: NavBackStackEntry,
    navController: NavHostController
) {
    // A missing patientId argument falls back to 0L.
    val patientId = backStackEntry.arguments?.getLong("patientId") ?: 0L
    val onScanned = remember(navController) {
        { scanPath: String ->
            navController.previousBackStackEntry?.savedStateHandle?.set("new_scan_path", scanPath)
            navController.popBackStack()
            Unit
        }
    }
    val onCancel = remember(navController) { { navController.popBackStack(); Unit } }
    ScanScreen(
        patientId = patientId,
        onScan = { uri -> onScanned(uri.path ?: uri.toString()) },
        onClose = onCancel
    )
}
