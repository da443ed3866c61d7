/*
 * Hosts a screen's fields in a full-size Scaffold whose top bar is supplied by the caller. Its
 * body is a single column that stays clear of the system bars and the on-screen keyboard, and
 * scrolls when its children are taller than the remaining space. Children are spaced 12dp apart.
 */
package com.example.mydocamann.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ImeAwareScaffold(
    topBar: @Composable () -> Unit,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    content: @Composable ColumnScope.(PaddingValues) -> Unit
) {
    // The Scaffold turns the system-bar insets into innerPadding. That padding and the keyboard
    // padding go on the Column before verticalScroll, so the scroll viewport shrinks when the
    // keyboard opens. contentPadding is added after verticalScroll, so it scrolls together with
    // the children. The content lambda also receives innerPadding, which the Column has already
    // applied.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = topBar,
        contentWindowInsets = WindowInsets.systemBars
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(contentPadding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = { content(innerPadding) }
        )
    }
}
