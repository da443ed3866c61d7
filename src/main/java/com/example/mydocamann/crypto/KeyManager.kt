package com.example.mydocamann.crypto

import android.content.Context
import android.util.Base64

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.mydocamann.ui.common.dataStore

import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.text.Charsets

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

import org.bouncycastle.crypto.AsymmetricCipherKeyPair
import org.bouncycastle.crypto.KeyGenerationParameters
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.generators.X25519KeyPairGenerator
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * Holds this app's X25519 key pair in DataStore as two Base64 strings and decrypts server payloads
 * with a key derived from it.
 */
object KeyManager {
    private val PUBLIC_KEY_ALIAS  = stringPreferencesKey("app_public_key")
    private val PRIVATE_KEY_ALIAS = stringPreferencesKey("app_private_key")

    /**
     * Generates a new X25519 key pair and persists it to DataStore.
     * Runs only when no stored key pair is found.
     */
    private fun generateAndStoreKeyPair(context: Context): AsymmetricCipherKeyPair {
        val random    = SecureRandom()
        val generator = X25519KeyPairGenerator()
        generator.init(KeyGenerationParameters(random, 256))

        val keyPair    = generator.generateKeyPair()
        val publicKey  = keyPair.public  as X25519PublicKeyParameters
        val privateKey = keyPair.private as X25519PrivateKeyParameters

        runBlocking {
            context.dataStore.edit { prefs ->
                prefs[PUBLIC_KEY_ALIAS]  = Base64.encodeToString(publicKey.encoded, Base64.NO_WRAP)
                prefs[PRIVATE_KEY_ALIAS] = Base64.encodeToString(privateKey.encoded, Base64.NO_WRAP)
            }
        }

        return keyPair
    }

    /**
     * Returns the stored key pair from DataStore, or generates and stores
     * a fresh one if none exists yet.
     *
     * @return Pair of (key pair, isNewKey: Boolean)
     */
    @Synchronized
    fun getKeyPair(context: Context): Pair<AsymmetricCipherKeyPair, Boolean> {
        // The pair is used only when both entries are present; if either is missing a new pair is
        // generated and overwrites both.
        val (storedPub, storedPriv) = runBlocking {
            context.dataStore.data
                .map { prefs ->
                    Pair(
                        prefs[PUBLIC_KEY_ALIAS],
                        prefs[PRIVATE_KEY_ALIAS],
                    )
                }
                .first()
        }

        if (storedPub != null && storedPriv != null) {
            val publicKeyBytes  = Base64.decode(storedPub,  Base64.NO_WRAP)
            val privateKeyBytes = Base64.decode(storedPriv, Base64.NO_WRAP)

            val publicKey  = X25519PublicKeyParameters(publicKeyBytes, 0)
            val privateKey = X25519PrivateKeyParameters(privateKeyBytes, 0)

            return Pair(AsymmetricCipherKeyPair(publicKey, privateKey), false)
        }

        // The true flag tells the caller the public key is new and has not yet been shared with
        // the server.
        return Pair(generateAndStoreKeyPair(context), true)
    }

    /**
     * Returns the stored public key as a Base64 string.
     * Ensures a key pair is generated and stored if one doesn't exist.
     */
    fun getPublicKeyBase64(context: Context): String {
        val (keyPair, _) = getKeyPair(context)
        val publicKey = keyPair.public as X25519PublicKeyParameters
        return Base64.encodeToString(publicKey.encoded, Base64.NO_WRAP)
    }

    /**
     * Decrypts an AES-256-GCM payload sent from the server.
     *
     * Flow:
     *   1. Load own private key from DataStore.
     *   2. Decode server's public key from Base64.
     *   3. Perform X25519 key agreement → 32-byte shared secret.
     *   4. Split payload: first 12 bytes = GCM nonce, rest = ciphertext.
     *   5. Decrypt with AES-256-GCM using the shared secret as the key.
     */
    fun decrypt(encryptedPayload: String, serverPublicKeyB64: String, context: Context): String {
        // 1. Load own private key
        val (keyPair, _) = getKeyPair(context)
        val ownPrivateKey = keyPair.private as X25519PrivateKeyParameters

        // 2. Decode server's public key
        val serverPublicKeyBytes = Base64.decode(serverPublicKeyB64, Base64.NO_WRAP)
        val serverPublicKey      = X25519PublicKeyParameters(serverPublicKeyBytes, 0)

        // 3. X25519 key agreement
        val agreement = X25519Agreement()
        agreement.init(ownPrivateKey)
        // X25519 yields 32 bytes, which is exactly the AES-256 key length used below.
        val sharedSecret = ByteArray(agreement.agreementSize)
        agreement.calculateAgreement(serverPublicKey, sharedSecret, 0)

        // 4. Split nonce and ciphertext
        val ivAndEncrypted = Base64.decode(encryptedPayload, Base64.NO_WRAP)
        // A payload shorter than 12 bytes makes copyOfRange throw; a 12-byte payload leaves no
        // ciphertext or tag.
        val iv             = ivAndEncrypted.copyOfRange(0, 12)
        val ciphertext     = ivAndEncrypted.copyOfRange(12, ivAndEncrypted.size)

        // 5. AES-256-GCM decryption
        val secretKey = SecretKeySpec(sharedSecret, 0, 32, "AES")
        val cipher    = Cipher.getInstance("AES/GCM/NoPadding")
        // IvParameterSpec with GCM implies the provider's default 128-bit tag, which the server
        // must match.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, IvParameterSpec(iv))

        // doFinal throws if the tag check fails, so tampered or mis-keyed input never returns
        // text.
        return String(cipher.doFinal(ciphertext), Charsets.UTF_8)
    }

}
