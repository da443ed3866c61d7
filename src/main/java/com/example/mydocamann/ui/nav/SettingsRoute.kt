package com.example.mydocamann.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.mydocamann.ui.settings.SettingsScreen

/**
 * Route of the settings screen; it takes the callback for manual registration.
 */
@Composable
internal fun AnimatedContentScope.SettingsRoute(
    backStackEntry: NavBackStackEntry,
    navController: NavHostController,
    onManualRegister: () -> Unit
) {
    // The manual registration callback is passed through unchanged, so the caller decides what it
    // does.
    SettingsScreen(
        navController = navController,
        onManualRegister = onManualRegister
    )
}
