package com.example.mydocamann.ui.patient

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Content of the confirmation button
internal val VerificationLambda1: @Composable RowScope.() -> Unit = {
  Text("Verstanden")
}
