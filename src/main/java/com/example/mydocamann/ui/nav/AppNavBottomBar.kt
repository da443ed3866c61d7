/*
 * Draws the bottom navigation bar: a 60dp row with an unread-messages button at the start and a
 * settings button at the end, then a thin divider and a spacer for the system navigation bar.
 * Tapping the unread button vibrates and starts a coroutine that passes the controller, the unread
 * patient list and the shared unreadIndex state to openNextUnread.
 */
package com.example.mydocamann.ui.nav

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.example.mydocamann.ui.common.vibrateShort
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AppNavBottomBar(
    context: Context,
    scope: CoroutineScope,
    unreadPatientIds: State<List<Long>>,
    navController: NavHostController,
    unreadIndex: MutableState<Int>,
    totalUnreadMessages: State<Long>
) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.padding(horizontal = 8.dp).fillMaxWidth().height(60.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Remembered so the click lambda is rebuilt only when these keys change; the final
            // Unit makes the lambda return Unit instead of the Job from launch, so it fits
            // IconButton's onClick type.
            val onUnread = remember(context, scope, unreadPatientIds, navController) { {
                vibrateShort(context = context)
                // unreadIndex is a MutableState owned by the caller, so its value stays put
                // between taps.
                scope.launch { openNextUnread(navController, unreadPatientIds, unreadIndex) }
                Unit
            }}
            IconButton(onClick = onUnread, modifier = Modifier.size(48.dp).padding(start = 12.dp)) {
                // Reading .value here makes the badge recompose whenever the unread total changes.
                unreadBadgeIcon(Modifier, 48.dp, totalUnreadMessages.value) }
            // The weighted spacer takes all spare width, pushing the settings button to the far
            // end of the row.
            Spacer(Modifier.weight(1f))
            val onSettings = remember(context, navController) { {
                // launchSingleTop stops repeated taps from stacking extra settings screens on the
                // back stack.
                vibrateShort(context = context); navController.navigate(Destinations.SETTINGS) { launchSingleTop = true }
            }}
            IconButton(onClick = onSettings, modifier = Modifier.size(48.dp).padding(end = 12.dp)) {
                settingsIcon(Modifier, 48.dp) }
        }
        HorizontalDivider(color = Color.White.copy(alpha = 0.6f), thickness = 0.5.dp)
        // Pads by the height of the system navigation bar so the buttons are not drawn underneath
        // it.
        Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
    }
}
