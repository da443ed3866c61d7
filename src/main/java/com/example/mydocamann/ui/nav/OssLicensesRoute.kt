/*
 * Forwards only the navigation controller to OssLicensesScreen.
 */
package com.example.mydocamann.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.mydocamann.ui.common.OssLicensesScreen

/**
 * Route of the open-source licence list.
 */
@Composable
internal fun AnimatedContentScope.OssLicensesRoute(
    backStackEntry: NavBackStackEntry,
    navController: NavHostController
) {
    // No route argument reaches the screen; the controller is its only input.
    OssLicensesScreen(navController = navController)
}
