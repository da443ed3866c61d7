/*
 * Encrypts a PatientPayload for the server. It combines the client X25519 key pair from KeyManager
 * with the server's fixed public key to get a 32-byte shared secret, and uses that secret as the
 * AES key to encrypt the payload's JSON with AES-GCM. The client public key is returned alongside
 * the ciphertext so the server can derive the same secret.
 */
package com.example.mydocamann.crypto

import android.content.Context
import android.util.Base64
import com.example.mydocamann.network.dto.PatientPayload
import com.google.gson.Gson
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

object CryptoEnvelope {

    fun encryptPatient(payload: PatientPayload, context: Context): EncryptedEnvelope {
        val secureRandom = SecureRandom()

        // 1. Schlüssel holen
        val keyManagerResult = KeyManager.getKeyPair(context)

        // The casts assume KeyManager's pair holds BouncyCastle X25519 parameters; any other key
        // type throws ClassCastException.
        val clientPrivateParams = keyManagerResult.first.private as X25519PrivateKeyParameters
        val clientPublicParams = keyManagerResult.first.public as X25519PublicKeyParameters

        // 2. Server Key vorbereiten
        val serverPublicParams = X25519PublicKeyParameters(ServerKeys.PUBLIC_KEY_BYTES, 0)

        // 3. Shared Secret berechnen
        val agreement = X25519Agreement()
        agreement.init(clientPrivateParams)

        // X25519 output is 32 bytes, so the raw agreement bytes form an AES-256 key.
        val sharedSecretBytes = ByteArray(32)
        agreement.calculateAgreement(serverPublicParams, sharedSecretBytes, 0)
        val secretKey = SecretKeySpec(sharedSecretBytes, "AES")

        // 4. Verschlüsseln (AES-GCM)
        val gson = Gson()
        val jsonBytes = gson.toJson(payload).toByteArray(Charsets.UTF_8)

        // The same client and server keys always yield the same AES key, so this fresh random
        // 12-byte nonce per call is what keeps GCM nonces from repeating.
        val iv = ByteArray(12)
        secureRandom.nextBytes(iv)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, GCMParameterSpec(128, iv))
        val ciphertextWithTag = cipher.doFinal(jsonBytes)

        // The layout is nonce, then ciphertext, then the 16-byte tag. For example, 100 JSON bytes
        // give 12+100+16 = 128 bytes, which encode to 172 Base64 characters.
        val finalPackage = iv + ciphertextWithTag

        return EncryptedEnvelope(
            payloadBase64 = Base64.encodeToString(finalPackage, Base64.NO_WRAP),
            // Nutze den Public Key aus dem KeyPair
            publicKeyBase64 = Base64.encodeToString(clientPublicParams.encoded, Base64.NO_WRAP)
        )
    }
}
