package com.example.mydocamann.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.mydocamann.ui.scan.TiffViewerScreen
import java.net.URLDecoder

/**
 * Route of the TIFF viewer; the file path from the navigation argument is URL-decoded before it
 * is handed on.
 */
@Composable
internal fun AnimatedContentScope.TiffViewerRoute(
    backStackEntry: NavBackStackEntry,
    navController: NavHostController
) {
    val filePath = backStackEntry.arguments?.getString("filePath") ?: ""
    // URLDecoder also turns '+' into a space; a missing argument decodes to an empty path.
    val decodedFilePath = URLDecoder.decode(filePath, "UTF-8")
    TiffViewerScreen(
        filePath = decodedFilePath,
        navController = navController
    )
}
