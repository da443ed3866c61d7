/*
 * Lays out the message list's TopAppBar with a divider below it. The title, navigation icon and
 * actions come from the parts in MessageListTopBarParts, each given the same selection-mode state.
 */
package com.example.mydocamann.ui.message

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.navigation.NavController

@Composable
fun MessageListTopBar(
    isSelectionMode: State<Boolean>,
    context: Context,
    viewModel: MessageListViewModel,
    navController: NavController,
    isSystemPatient: Boolean,
    onNewMessage: (Long?) -> Unit,
    patientId: Long?,
    messageDirection: State<MessageDirection>
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Zero insets mean the bar adds no status-bar padding of its own.
        TopAppBar(
            title = { MessageListTopBarTitle(isSelectionMode) },
            navigationIcon = { MessageListTopBarNavigation(context, isSelectionMode, viewModel, navController) },
            actions = {
                MessageListTopBarActions(isSelectionMode, isSystemPatient, messageDirection, viewModel, context, onNewMessage, patientId)
            },
            windowInsets = WindowInsets(0, 0, 0, 0)
        )
        // Sits under the bar because the Column stacks its children from the top.
        HorizontalDivider()
    }
}
