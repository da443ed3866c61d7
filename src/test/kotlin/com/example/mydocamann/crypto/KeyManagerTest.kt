/*
 * Checks under Robolectric that KeyManager decrypts what the practice server encrypted to the
 * app's public key, and that a payload altered by a single bit fails to decrypt.
 */
package com.example.mydocamann.crypto

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.mydocamann.TestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class KeyManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun decryptsWhatTheServerEncryptsToTheAppKeyAndRejectsTampering() {
        val appKey = KeyManager.getPublicKeyBase64(context)
        // The Boolean half of getKeyPair's result is expected to be false once getPublicKeyBase64
        // has already been called.
        assertFalse(KeyManager.getKeyPair(context).second)
        val json = """{"patientNumber":7,"uid":"m-1","title":"Befund","body":"Alles gut"}"""
        val (payload, serverKey) = TestServer.server.encryptFor(appKey, json)

        assertEquals(json, KeyManager.decrypt(payload, serverKey, context))

        val bytes = Base64.getDecoder().decode(payload)
        // xor 1 flips the lowest bit of the last byte; decrypt must then throw, any Exception
        // subtype, rather than return altered text.
        bytes[bytes.size - 1] = (bytes[bytes.size - 1].toInt() xor 1).toByte()
        val tampered = Base64.getEncoder().encodeToString(bytes)
        assertThrows(Exception::class.java) { KeyManager.decrypt(tampered, serverKey, context) }
    }
}
