package com.example.mydocamann.crypto

import android.util.Base64
import android.util.Log
import com.example.mydocamann.network.DocWebClient
import com.example.mydocamann.ui.settings.SettingsDataStore

object ServerKeys {
    private const val TAG = "ServerKeys"

    // Fallback key used while no key has been fetched from the server
    const val PUBLIC_KEY_BASE64_OLD = "FRtzlbIgzK0Zbh1DUVtDNxNKZzOoOWzp/n0OMl1JCxI="
    /**
     * Set only after a successful, non-blank fetch; while null, PUBLIC_KEY_BYTES falls back to
     * PUBLIC_KEY_BASE64_OLD.
     */
    var PUBLIC_KEY_BASE64_NEW: String? = null

    /**
     * Fetches the server's public key and saves it to settings
     */
    suspend fun fetchPublicKeyFromServer(
        settingsDataStore: SettingsDataStore
    ) {
        try {
            Log.d(TAG, "Attempting to fetch public key from server.")

            val response = DocWebClient.getPublicKey()

            // A failed response leaves both the in-memory key and the stored setting unchanged.
            if (!response.isSuccessful) {
                Log.e(TAG, "Fetch public key request failed with code: ${response.code()}")
                return
            }

            // 1. Get deserialized KeyResponse object from body
            val publicKeyResponse = response.body()

            // 2. Extract the public key string safely (the pubserverkey property)
            val serverKeyBase64 = publicKeyResponse?.pubserverkey

            if (serverKeyBase64.isNullOrBlank()) {
                Log.e(TAG, "Server response was valid, but the 'pubserverkey' was null or blank.")
                return
            }

            Log.d(TAG, "Successfully fetched and parsed public key from JSON object.")

            // Memory is updated before saving, so the new key is used even if saving throws; that
            // exception is only logged, not rethrown.
            ServerKeys.PUBLIC_KEY_BASE64_NEW = serverKeyBase64
            settingsDataStore.saveServerKey(serverKeyBase64)

        } catch (e: Exception) {
            Log.e(TAG, "Exception while fetching public key. Check JSON format.", e)
        }
    }

    /**
     * Decoded on every read, so it always reflects whichever key is current.
     */
    val PUBLIC_KEY_BYTES: ByteArray
        get() {
            val key = PUBLIC_KEY_BASE64_NEW ?: PUBLIC_KEY_BASE64_OLD
            return Base64.decode(key, Base64.DEFAULT)
        }
}
