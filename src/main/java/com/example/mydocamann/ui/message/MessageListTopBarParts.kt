/*
 * Small composables that read the message list's State objects and pick text, icons and tints from
 * them. Outside selection mode the navigation slot holds the shared back button; inside it, a
 * close button leaves selection mode. The favourites, sort and filter icons turn FilterOrange when
 * their setting departs from the plain view, and menu entries mark the selected message types.
 */
package com.example.mydocamann.ui.message

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.SortByAlpha
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.navigation.NavController
import com.example.mydocamann.ui.common.MessageFilter
import com.example.mydocamann.ui.common.vibrateShort
import com.example.mydocamann.ui.theme.FilterOrange

// Parts of the message list's top bar (MessageListTopBar, MessageListTopBarActions).

@Composable
fun MessageListTopBarTitle(isSelectionMode: State<Boolean>) {
    // Reading isSelectionMode.value here makes the title recompose whenever selection mode
    // toggles.
    Text(if (isSelectionMode.value) "Nachrichten auswählen" else "Nachrichten")
}

/** Back outside selection mode; inside it, the button ends selection mode. */
@Composable
fun MessageListTopBarNavigation(
    context: Context,
    isSelectionMode: State<Boolean>,
    viewModel: MessageListViewModel,
    navController: NavController
) {
    if (isSelectionMode.value) {
        IconButton(onClick = { vibrateShort(context); viewModel.exitSelectionMode() }) {
            Icon(Icons.Default.Close, contentDescription = "Auswahl aufheben")
        }
    } else {
        // BackButtonContent returns a composable lambda, which is called at once to draw the
        // button.
        BackButtonContent(context, navController)()
    }
}

@Composable
fun MessageListFavoritesIcon(showFavoritesOnly: State<Boolean>) {
    // The description names what a tap switches to, so the filled star means only favourites are
    // shown now.
    if (showFavoritesOnly.value) Icon(Icons.Default.Star, contentDescription = "Alle Nachrichten", tint = FilterOrange)
    else Icon(Icons.Default.StarBorder, contentDescription = "Nur Favoriten")
}

/** Newest first, or by type (then newest first). */
@Composable
fun MessageListSortIcon(filter: State<MessageFilter>) {
    // sortDescending true is the plain newest-first order with a neutral icon; the type order
    // shows the orange A-Z icon.
    if (filter.value.sortDescending) Icon(Icons.Default.ArrowDownward, contentDescription = "Nach Typ sortieren")
    else Icon(Icons.Default.SortByAlpha, contentDescription = "Nach Datum sortieren", tint = FilterOrange)
}

@Composable
fun MessageListFilterIcon(filter: State<MessageFilter>) {
    // Orange while at least one type is selected, that is, while the list is narrowed.
    Icon(Icons.Default.FilterList, contentDescription = "Filter",
        tint = if (filter.value.selectedTypes.isEmpty()) LocalContentColor.current else FilterOrange)
}

@Composable
fun MessageTypeItemText(type: MessageType, filter: State<MessageFilter>) {
    // A selected type gets a leading check mark and bold text.
    val selected = type in filter.value.selectedTypes
    Text((if (selected) "✓ " else "") + MessageType.labelFor(type.value.toString()),
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
}

@Composable
fun MessageListNewMessageIcon() {
    Icon(Icons.Default.Edit, contentDescription = "Neue Nachricht")
}
