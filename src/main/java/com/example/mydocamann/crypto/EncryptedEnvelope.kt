package com.example.mydocamann.crypto

/**
 * Result of client-side encryption.
 */
data class EncryptedEnvelope(
    /** Combined bytes of nonce + AES-GCM ciphertext + authentication tag, Base64 encoded
     *  (NO_WRAP). */
    val payloadBase64: String,

    /** Client public X25519 key (32 bytes), Base64 encoded (NO_WRAP). */
    val publicKeyBase64: String
)
