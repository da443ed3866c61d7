package com.example.mydocamann.ui.nav

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavHostController

/**
 * Opens the incoming messages of the next patient with unread messages; each call moves on to the
 * next one and starts over after the last.
 */
internal fun openNextUnread(
    navController: NavHostController,
    unreadPatientIds: State<List<Long>>,
    unreadIndex: MutableState<Int>
) {
    val ids = unreadPatientIds.value
    // With no unread patients nothing opens and the cursor stays where it is.
    if (ids.isEmpty()) return
    // The modulo keeps the index valid when the list shrinks: with 3 ids and a stored 5, patient
    // index 2 opens.
    val index = unreadIndex.value % ids.size
    // The stored value may equal the list size; the modulo on the next call wraps it back to 0.
    unreadIndex.value = index + 1
    navController.navigate("${Destinations.MESSAGE_LIST}/${ids[index]}?defaultToIn=true")
}

/** Mail icon with the number of unread messages as badge (none at 0). */
@Composable
internal fun unreadBadgeIcon(modifier: Modifier, size: Dp, count: Long) {
    BadgedBox(
        modifier = modifier,
        badge = { if (count > 0) Badge { Text(count.toString()) } }
    ) {
        Icon(Icons.Default.Email, contentDescription = "Ungelesene Nachrichten", modifier = Modifier.size(size / 2))
    }
}

@Composable
internal fun settingsIcon(modifier: Modifier, size: Dp) {
    Icon(Icons.Default.Settings, contentDescription = "Einstellungen", modifier = modifier.size(size / 2))
}
