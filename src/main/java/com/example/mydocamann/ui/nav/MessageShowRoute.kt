/*
 * Reads the message id from the route arguments, builds a remembered callback that opens the
 * message input destination for a given id, and hands both to MessageShowScreen with the queries
 * and controller.
 */
package com.example.mydocamann.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.mydocamann.data.MessageQueries
import com.example.mydocamann.data.ScanQueries
import com.example.mydocamann.ui.message.MessageShowScreen

/**
 * Route of the screen that shows a message.
 */
@Composable
internal fun AnimatedContentScope.MessageShowRoute(
    backStackEntry: NavBackStackEntry,
    messageQueries: MessageQueries,
    scanQueries: ScanQueries,
    navController: NavHostController
) {
    // A null arguments bundle gives 0L, and Bundle.getLong also returns 0L when the key is absent.
    val messageId = backStackEntry.arguments?.getLong("messageId") ?: 0L
    // Keyed on navController, so recompositions reuse the same lambda while the controller is
    // unchanged; for id 7 it navigates to MESSAGE_INPUT followed by "/7".
    val onNewMessage = remember(navController) { { id: Long ->
        navController.navigate("${Destinations.MESSAGE_INPUT}/$id")
    } }
    MessageShowScreen(
        messageId = messageId,
        messageQueries = messageQueries,
        scanQueries = scanQueries,
        navController = navController,
        onNewMessage = onNewMessage
    )
}
