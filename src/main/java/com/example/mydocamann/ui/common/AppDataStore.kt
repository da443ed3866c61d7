package com.example.mydocamann.ui.common

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The app's one Preferences DataStore: settings, message filter and the app's key pair.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
