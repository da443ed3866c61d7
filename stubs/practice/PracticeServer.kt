/*
 * Stand-in for the practice's servers (web server docmail.php, the realtime database and the
 * verification endpoint), which can't be had here. It listens on 127.0.0.1, holds an X25519 key
 * pair, decrypts what the app posts (the layout CryptoEnvelope writes), keeps what arrived,
 * answers the verification poll from that, and encrypts push payloads to an app's public key the
 * way KeyManager.decrypt reads them. Start: PracticeServer.main([port]).
 */
package practice

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.KeyGenerationParameters
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.generators.X25519KeyPairGenerator
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

class PracticeServer(port: Int = 0) {

    /** One request that arrived: json is the decrypted payload, or the plain payload of an ack. */
    data class Received(val endpoint: String, val typ: Int, val json: String, val pubKey: String) {
        val fields: JsonObject get() = Gson().fromJson(json, JsonObject::class.java)
    }

    private val random = SecureRandom()
    private val privateKey = X25519PrivateKeyParameters(random)
    val publicKeyBase64: String = b64(privateKey.generatePublicKey().encoded)

    val received = CopyOnWriteArrayList<Received>()
    private val cleared = CopyOnWriteArrayList<String>()
    private val gson = Gson()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, """{"error":"${e.javaClass.simpleName}"}""")
            }
        }
    }

    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port/"

    fun start(): PracticeServer = apply { server.start() }
    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = params(exchange.requestURI.rawQuery)
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        when {
            path == "/docmail.php" && exchange.requestMethod == "GET" -> check(exchange, query)
            path == "/docmail.php" && params(body)["check"] == "0" ->
                reply(exchange, 200, gson.toJson(mapOf("pubserverkey" to publicKeyBase64)))
            path == "/docmail.php" -> receive(exchange, "web", body)
            path.endsWith(".json") && exchange.requestMethod == "POST" ->
                if (query["auth"].isNullOrEmpty()) reply(exchange, 401, """{"error":"Permission denied"}""")
                else receive(exchange, path.removePrefix("/").removeSuffix(".json"), body)
            else -> reply(exchange, 404, """{"error":"not found"}""")
        }
    }

    /** check=1 polls the state of a uid, check=3 clears it. */
    private fun check(exchange: HttpExchange, query: Map<String, String>) {
        val uid = query["uid"].orEmpty()
        when (query["check"]) {
            "1" -> {
                val arrived = uid.isNotEmpty() && uid !in cleared &&
                    received.any { it.typ != -3 && it.fields.get("uid")?.asString == uid }
                val (code, text) = if (arrived) 0 to "Registrierung eingegangen" else -1 to "Warte auf Verifizierung"
                reply(exchange, 200, gson.toJson(mapOf("uid" to uid, "resultcode" to code,
                    "resulttext" to text, "timestamp" to System.currentTimeMillis().toString())))
            }
            "3" -> { cleared.add(uid); reply(exchange, 200, "") }
            else -> reply(exchange, 400, """{"error":"unknown check"}""")
        }
    }

    private fun receive(exchange: HttpExchange, endpoint: String, body: String) {
        val request = try { gson.fromJson(body, JsonObject::class.java) } catch (e: Exception) { null }
        val typ = request?.get("typ")?.asInt
        val payload = request?.get("payload")?.asString
        val pubKey = request?.get("pubKey")?.asString
        if (typ == null || payload == null || pubKey == null) {
            reply(exchange, 400, """{"error":"bad request"}""")
            return
        }
        // An acknowledgement (typ -3) carries the acknowledged uid in plain text.
        val json = if (typ == -3) payload else try { decrypt(payload, pubKey) } catch (e: Exception) { null }
        if (json == null) {
            reply(exchange, 400, """{"error":"cannot decrypt"}""")
            return
        }
        received.add(Received(endpoint, typ, json, pubKey))
        reply(exchange, 200, if (endpoint == "web") gson.toJson(mapOf("status" to "ok")) else "")
    }

    private fun sharedKey(otherPublicKeyBase64: String): SecretKeySpec {
        val agreement = X25519Agreement()
        agreement.init(privateKey)
        val secret = ByteArray(agreement.agreementSize)
        agreement.calculateAgreement(X25519PublicKeyParameters(Base64.getDecoder().decode(otherPublicKeyBase64), 0), secret, 0)
        return SecretKeySpec(secret, "AES")
    }

    /** Opens a payload of 12-byte nonce + AES-GCM ciphertext and tag. */
    fun decrypt(payloadBase64: String, senderPublicKeyBase64: String): String {
        val bytes = Base64.getDecoder().decode(payloadBase64)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, sharedKey(senderPublicKeyBase64), GCMParameterSpec(128, bytes, 0, 12))
        return String(cipher.doFinal(bytes, 12, bytes.size - 12), Charsets.UTF_8)
    }

    /** Encrypts a push payload to an app's public key: returns (payload, pubKey) as sent in a push. */
    fun encryptFor(appPublicKeyBase64: String, json: String): Pair<String, String> {
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, sharedKey(appPublicKeyBase64), GCMParameterSpec(128, iv))
        return b64(iv + cipher.doFinal(json.toByteArray(Charsets.UTF_8))) to publicKeyBase64
    }

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    companion object {
        private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

        private fun params(raw: String?): Map<String, String> =
            raw.orEmpty().split('&').filter { '=' in it }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = PracticeServer(args.firstOrNull()?.toInt() ?: 8765).start()
            println("Practice server listening on ${server.url}")
        }
    }
}
