/*
 * Wraps the shared Preferences DataStore with typed keys. Each setting is read as a Flow that
 * emits again whenever the store changes, and written through a suspend setter that runs one edit.
 * Missing keys fall back to their defaults at read time, so nothing has to be stored first.
 */
package com.example.mydocamann.ui.settings

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.mydocamann.ui.common.dataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The app's settings, kept in the app's one Preferences DataStore.
 */
class SettingsDataStore(private val context: Context) {
    /**
     * These key names are the stored identifiers; renaming one leaves the old value unreachable,
     * and the default comes back.
     */
    private val USE_WEB_SERVICE = booleanPreferencesKey("use_web_service")
    private val SHOW_SYSTEM_MESSAGES = booleanPreferencesKey("show_system_messages")
    private val BACKGROUND_VERIFICATION = booleanPreferencesKey("background_verification")
    private val FCM_TOKEN = stringPreferencesKey("fcm_token")
    private val SERVER_KEY = stringPreferencesKey("server_public_key")

    // Web service (docmail.php) unless switched to the realtime database.
    val useWebService: Flow<Boolean> = context.dataStore.data.map { it[USE_WEB_SERVICE] ?: true }
    /**
     * Off unless set, like background verification below.
     */
    val showSystemMessages: Flow<Boolean> = context.dataStore.data.map { it[SHOW_SYSTEM_MESSAGES] ?: false }
    val isBackgroundVerificationEnabled: Flow<Boolean> =
        context.dataStore.data.map { it[BACKGROUND_VERIFICATION] ?: false }
    /**
     * Null until saveFcmToken has run once.
     */
    val fcmToken: Flow<String?> = context.dataStore.data.map { it[FCM_TOKEN] }

    /**
     * edit is a suspending read-modify-write that returns once the value is stored.
     */
    suspend fun setUseWebService(enabled: Boolean) {
        context.dataStore.edit { it[USE_WEB_SERVICE] = enabled }
    }

    suspend fun setShowSystemMessages(enabled: Boolean) {
        context.dataStore.edit { it[SHOW_SYSTEM_MESSAGES] = enabled }
    }

    suspend fun setBackgroundVerificationEnabled(enabled: Boolean) {
        context.dataStore.edit { it[BACKGROUND_VERIFICATION] = enabled }
    }

    suspend fun saveFcmToken(token: String) {
        context.dataStore.edit { it[FCM_TOKEN] = token }
    }

    suspend fun saveServerKey(key: String) {
        context.dataStore.edit { it[SERVER_KEY] = key }
    }
}
