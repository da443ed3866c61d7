/*
 * Stores a MessageFilter in a preferences DataStore and reads it back as a Flow. saveFilter writes
 * the sort flag and the type names in one edit, and filterFlow rebuilds a MessageFilter from them
 * on each change.
 */
package com.example.mydocamann.ui.common

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.example.mydocamann.ui.message.MessageType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class FilterManager(private val context: Context) {

    // Definiere Schlüssel für deine Werte
    private val SORT_KEY = booleanPreferencesKey("sort_descending")
    private val TYPES_KEY = stringSetPreferencesKey("selected_types")

    // Lese Daten als Flow
    val filterFlow: Flow<MessageFilter> = context.dataStore.data.map { prefs ->
        val sort = prefs[SORT_KEY] ?: true
        // A missing key falls back to descending order with no types, the same values as
        // MessageFilter's defaults.
        val typesStrings = prefs[TYPES_KEY] ?: emptySet()

        val types = typesStrings.mapNotNull {
            // A stored name that matches no MessageType constant is dropped, so it does not fail
            // the whole flow.
            try { MessageType.valueOf(it) } catch (e: IllegalArgumentException) { null }
        }.toSet()

        MessageFilter(sortDescending = sort, selectedTypes = types)
    }

    // Speichern (Suspend-Funktion)
    suspend fun saveFilter(filter: MessageFilter) {
        context.dataStore.edit { prefs ->
            prefs[SORT_KEY] = filter.sortDescending
            // Types are stored by enum name, so a renamed constant is dropped on the next read.
            prefs[TYPES_KEY] = filter.selectedTypes.map { it.name }.toSet()
        }
    }
}
