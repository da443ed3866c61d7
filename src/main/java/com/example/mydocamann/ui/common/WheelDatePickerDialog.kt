/*
 * Keeps the picked day, month and year as Compose state. On each composition it works out the
 * length of the chosen month, shrinks the day to fit, and draws three Wheel columns that each step
 * one value with wrap-round. On confirm, the three numbers become millis through a cleared
 * Calendar.
 */
package com.example.mydocamann.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.util.Calendar

/**
 * Dialog that picks a date by turning three wheels (day, month, year); the day is kept within the
 * chosen month. OK hands the date on as epoch millis at local midnight.
 */
@Composable
fun WheelDatePickerDialog(
    onDismiss: () -> Unit,
    onDateSelected: (Long) -> Unit,
    initialMillis: Long
) {
    // Keyed on initialMillis, but day, month and year below are remembered without a key, so they
    // read it only in the first composition.
    val initial = remember(initialMillis) { Calendar.getInstance().apply { timeInMillis = initialMillis } }
    var day by remember { mutableIntStateOf(initial.get(Calendar.DAY_OF_MONTH)) }
    // Calendar.MONTH counts from 0, so the wheel holds 1 to 12 and each use subtracts 1 again.
    var month by remember { mutableIntStateOf(initial.get(Calendar.MONTH) + 1) }
    var year by remember { mutableIntStateOf(initial.get(Calendar.YEAR)) }
    // clear() drops the current time fields before set. A leap year's February then gives 29, and
    // other Februaries give 28.
    val daysInMonth = Calendar.getInstance().apply { clear(); set(year, month - 1, 1) }
        .getActualMaximum(Calendar.DAY_OF_MONTH)
    // Writing the state here recomposes at once: day 31 with the month turned to April (30 days)
    // becomes 30.
    if (day > daysInMonth) day = daysInMonth

    // The confirm button builds the date on a cleared Calendar, so all time fields are zero in the
    // device's time zone. It calls onDateSelected first and only then onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Geburtsdatum") },
        text = {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                Wheel("Tag", day, 1..daysInMonth) { day = it }
                Wheel("Monat", month, 1..12) { month = it }
                // Years run from 1900 to the current year, so stepping up past this year wraps to
                // 1900.
                Wheel("Jahr", year, 1900..Calendar.getInstance().get(Calendar.YEAR)) { year = it }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onDateSelected(Calendar.getInstance().apply { clear(); set(year, month - 1, day) }.timeInMillis)
                onDismiss()
            }) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Abbrechen") } }
    )
}

/** One wheel: turning past either end wraps round to the other. */
@Composable
private fun Wheel(label: String, value: Int, range: IntRange, onChange: (Int) -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, style = MaterialTheme.typography.labelMedium)
        // Up from range.last goes to range.first; otherwise it adds one.
        IconButton(onClick = { onChange(if (value >= range.last) range.first else value + 1) }) {
            Icon(Icons.Filled.KeyboardArrowUp, contentDescription = "$label +")
        }
        // padStart shows 5 as 05 and leaves four-digit years as they are.
        Text(value.toString().padStart(2, '0'), style = MaterialTheme.typography.titleLarge)
        // Down from range.first jumps to range.last, so day 1 in a 30-day month becomes 30.
        IconButton(onClick = { onChange(if (value <= range.first) range.last else value - 1) }) {
            Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "$label -")
        }
    }
}
