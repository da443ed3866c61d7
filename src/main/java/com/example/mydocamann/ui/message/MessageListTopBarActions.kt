/*
 * Adds four action buttons to the top bar of the outgoing message list: a favorites-only toggle, a
 * sort toggle, a type-filter dropdown and a new-message button. Each button vibrates briefly, then
 * calls the view model or the onNewMessage callback. The filter and favorites state live in the
 * view model and are collected here, so the icons redraw when they change. Only whether the
 * dropdown is open is kept locally.
 */
package com.example.mydocamann.ui.message

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import com.example.mydocamann.ui.common.vibrateShort

@Composable
fun RowScope.MessageListTopBarActions(
    isSelectionMode: State<Boolean>,
    isSystemPatient: Boolean,
    messageDirection: State<MessageDirection>,
    viewModel: MessageListViewModel,
    context: Context,
    onNewMessage: (Long?) -> Unit,
    patientId: Long?
) {
    // Actions are shown only for outgoing messages of a regular patient outside selection mode
    if (!isSelectionMode.value && !isSystemPatient) {
        if (messageDirection.value == MessageDirection.OUT) {
            // These flows are collected inside the branch, so they are only observed while the
            // actions are on screen.
            val filter = viewModel.filter.collectAsState()
            val showFavoritesOnly = viewModel.showFavoritesOnly.collectAsState()
            // Because it is remembered inside the branch, this flag is dropped when the actions
            // leave composition, for example in selection mode, so the menu comes back closed.
            var showMenu by remember { mutableStateOf(false) }
            IconButton(
                onClick = {
                    vibrateShort(context)
                    viewModel.toggleShowFavoritesOnly()
                }
            ) {
                MessageListFavoritesIcon(showFavoritesOnly)
            }
            IconButton(
                onClick = {
                    vibrateShort(context)
                    viewModel.toggleSort()
                }
            ) { MessageListSortIcon(filter) }
            // The Box anchors the dropdown to the filter button.
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(
                    onClick = {
                        vibrateShort(context)
                        showMenu = true
                    }
                ) { MessageListFilterIcon(filter) }
                DropdownMenu(
                    expanded = showMenu,
                    onDismissRequest = { showMenu = false }
                ) {
                    // There is one item per MessageType constant, in declaration order. Clicking
                    // an item toggles that type but leaves the menu open, so several types can be
                    // changed in one opening.
                    MessageType.values().forEach { type ->
                        DropdownMenuItem(
                            text = { MessageTypeItemText(type, filter) },
                            onClick = { viewModel.toggleType(type) }
                        )
                    }
                }
            }
            // patientId is passed through as it is and may be null.
            IconButton(
                onClick = {
                    vibrateShort(context)
                    onNewMessage(patientId)
                }
            ) { MessageListNewMessageIcon() }
        }
    }
}
