package com.example.mydocamann.ui.scan

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.navigation.NavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows a TIFF file's first page with its aspect corrected for unequal dpi. The screen's constant
 * parts are the cached lambdas of ComposableSingletons$TiffViewerScreenKt (title, back icon,
 * loading indicator, error text); this file declares no constant composable lambda of its own.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun TiffViewerScreen(filePath: String, navController: NavController) {
    // null while loading; then the decoded image, or null inside Result when it can't be decoded
    val image by produceState<Result<TiffImage?>?>(null, filePath) {
        // The state restarts when filePath changes. Decoding runs on Dispatchers.IO, so the main
        // thread never waits on the file.
        value = Result.success(withContext(Dispatchers.IO) { TiffUtils.decodeTiffWithCorrection(filePath) })
    }
    // The cached constant lambdas are 1 the title, 2 the back icon, 3 the loading indicator and 4
    // the error text.
    val singletons = `ComposableSingletons$TiffViewerScreenKt`
    Scaffold(
        topBar = {
            TopAppBar(
                title = singletons.lambda_1 as @Composable () -> Unit,
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }, content = singletons.lambda_2 as @Composable () -> Unit)
                }
            )
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            // This is null both while loading and when nothing could be decoded.
            val loaded = image?.getOrNull()
            // Testing image first matters. An outer null means still loading, while a null inside
            // the Result means the file gave no image. aspectRatio keeps the dpi-corrected
            // proportions at any size.
            when {
                image == null -> singletons.lambda_3(currentComposer, 0)
                loaded == null -> singletons.lambda_4(currentComposer, 0)
                else -> Image(
                    bitmap = loaded.bitmap.asImageBitmap(),
                    contentDescription = "TIFF-Seite",
                    modifier = Modifier.aspectRatio(loaded.aspectRatio)
                )
            }
        }
    }
}
