package com.example.mydocamann.ui.patient

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Content of the confirmation button
internal val ConfirmButtonContent: @Composable RowScope.() -> Unit = {
  Text("Verstanden")
}
