/*
 * Wraps ScanScreen as a navigation destination: the patient id comes from the back stack entry, a
 * scanned image URI opens the processing route, and the back callback pops the stack.
 */
package com.example.mydocamann.ui.nav

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.mydocamann.ui.scan.ScanScreen

internal class CameraScanDestination(
    private val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Without arguments the patient id falls back to 0.
        val patientId = backStackEntry.arguments?.getLong("patientId") ?: 0L
        ScanScreen(patientId,
            remember(navController) {
             { uri: Uri ->
                 navController.navigate("${Destinations.PROCESS_SCAN}/${Uri.encode(uri.toString())}")
             }
            },
            remember(navController){
                { navController.popBackStack() }
            }
        )
    }
}
