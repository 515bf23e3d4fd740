/*
 * Speaks the RouterOS native API over one blocking socket: connect opens it, applies the timeout
 * and logs in, then call and callRet exchange sentences. A sentence is a list of length-prefixed
 * UTF-8 words ended by a zero-length word; send and encodeLength write that framing, and
 * readLength and readSentence parse it. talk pairs one send with reading replies until !done, so
 * commands on one instance must not overlap. close sends /quit and closes the socket, ignoring
 * errors.
 */
package com.obnelor.hotspot.mikrotik

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.MessageDigest

/**
 * Cliente mínimo y sincrónico del protocolo de la API nativa de
 * RouterOS. El socket es bloqueante.
 */
class RouterOsApi private constructor(
    private val socket: Socket,
) : Closeable {

    private val input: InputStream = BufferedInputStream(socket.getInputStream())
    private val output: OutputStream = socket.getOutputStream()

    /** Ejecuta un comando y devuelve las filas de datos (sin la fila !done). */
    fun call(
        command: String,
        params: Map<String, String> = emptyMap(),
        queries: List<String> = emptyList(),
    ): List<Map<String, String>> {
        // Words go in the order command, then =key=value parameters, then queries; a query lacking
        // its leading '?' gets one, so "name=x" is sent as "?name=x".
        val sentence = buildList {
            add(command)
            params.forEach { (key, value) -> add("=$key=$value") }
            queries.forEach { add(if (it.startsWith("?")) it else "?$it") }
        }
        // The last row is always the attributes of !done, which talk appends, so dropping it
        // leaves only the !re data rows.
        return talk(sentence).dropLast(1)
    }

    /** Ejecuta un comando y devuelve el valor de "ret" de la fila !done. */
    fun callRet(command: String, params: Map<String, String> = emptyMap()): String? =
        talk(buildList {
            // Same sentence shape as call without queries; the result comes from the !done
            // attributes, or null when the router sends no ret.
            add(command)
            params.forEach { (key, value) -> add("=$key=$value") }
        }).last()["ret"]

    fun setTimeout(ms: Int) {
        socket.soTimeout = ms
    }

    /**
     * Reads replies until !done, collecting !re and !done attributes. Only the first !trap message
     * is kept, and reading goes on so the stream stays aligned for the next command; that message
     * is thrown as RouterOsException once !done arrives. !fatal fails at once, and other reply
     * types are ignored.
     */
    private fun talk(sentence: List<String>): List<Map<String, String>> {
        send(sentence)
        val rows = mutableListOf<Map<String, String>>()
        var trap: String? = null
        while (true) {
            val reply = readSentence()
            if (reply.isEmpty()) continue // oración vacía: no hacer nada
            val attrs = attributes(reply)
            when (reply[0]) {
                "!re" -> rows.add(attrs)
                "!done" -> {
                    rows.add(attrs)
                    break
                }
                "!trap" -> if (trap == null) trap = attrs["message"] ?: "error desconocido"
                "!fatal" -> throw IOException(
                    "El MikroTik cerró la sesión: ${reply.drop(1).joinToString(" ")}"
                )
            }
        }
        trap?.let { throw RouterOsException(it) }
        return rows
    }

    private fun send(words: List<String>) {
        val packet = ByteArrayOutputStream()
        for (word in words) {
            val bytes = word.toByteArray(Charsets.UTF_8)
            packet.write(encodeLength(bytes.size))
            packet.write(bytes)
        }
        packet.write(0) // palabra vacía = fin de oración
        output.write(packet.toByteArray())
        output.flush()
    }

    private fun readByte(): Int {
        val byte = input.read()
        if (byte < 0) throw IOException("El MikroTik cerró la conexión")
        return byte
    }

    /**
     * Inverse of encodeLength, choosing the width from the high bits of the first byte; e.g. 0x80
     * 0xC8 gives ((0x80 and 0x3F) shl 8) or 0xC8 = 200. For a first byte of 0xF0 or above, its low
     * bits are ignored and four more bytes form the length.
     */
    private fun readLength(): Int {
        val c = readByte()
        return when {
            c < 0x80 -> c
            c < 0xC0 -> ((c and 0x3F) shl 8) or readByte()
            c < 0xE0 -> ((c and 0x1F) shl 16) or (readByte() shl 8) or readByte()
            c < 0xF0 -> ((c and 0x0F) shl 24) or (readByte() shl 16) or
                    (readByte() shl 8) or readByte()
            else -> (readByte() shl 24) or (readByte() shl 16) or
                    (readByte() shl 8) or readByte()
        }
    }

    private fun readSentence(): List<String> {
        val words = mutableListOf<String>()
        while (true) {
            val length = readLength()
            if (length == 0) return words
            // Lengths above MAX_WORD, or negative ones from the five-byte form, are taken as a
            // sign that the port speaks some other protocol.
            if (length !in 0..MAX_WORD) {
                throw IOException(
                    "Respuesta inválida: ese puerto no parece la API del MikroTik"
                )
            }
            val bytes = ByteArray(length)
            var read = 0
            // read may return fewer bytes than asked, so this loops until the word is complete or
            // the stream ends.
            while (read < length) {
                val n = input.read(bytes, read, length - read)
                if (n < 0) throw IOException("El MikroTik cerró la conexión")
                read += n
            }
            words.add(String(bytes, Charsets.UTF_8))
        }
    }

    /** Login con usuario y contraseña directos; si el router responde =ret= se completa el MD5. */
    private fun login(user: String, password: String) {
        val reply = try {
            talk(listOf("/login", "=name=$user", "=password=$password")).last()
        } catch (e: RouterOsException) {
            throw RouterOsException("Usuario o contraseña incorrectos (${e.message})")
        }
        // When !done carries ret, that value is a hex challenge and the MD5 step below must
        // follow.
        val challenge = reply["ret"] ?: return // login aceptado en el primer paso
        // Respuesta al desafío: MD5( 0x00 + clave + challenge ).
        val md5 = MessageDigest.getInstance("MD5")
        md5.update(0)
        md5.update(password.toByteArray(Charsets.UTF_8))
        // The challenge is decoded from hex two characters at a time, e.g. "a1ff" becomes bytes
        // 0xA1 and 0xFF.
        val challengeBytes = challenge.chunked(2)
            .map { it.toInt(16).toByte() }
            .toByteArray()
        md5.update(challengeBytes)
        // The reply is the literal prefix 00 followed by the digest as 32 lowercase hex digits.
        val response = "00" + md5.digest().joinToString("") { "%02x".format(it) }
        try {
            talk(listOf("/login", "=name=$user", "=response=$response"))
        } catch (e: RouterOsException) {
            throw RouterOsException("Usuario o contraseña incorrectos (${e.message})")
        }
    }

    /**
     * Each step is wrapped in runCatching, so close never throws, even when the socket is already
     * broken.
     */
    override fun close() {
        runCatching { send(listOf("/quit")) }
        runCatching { socket.close() }
    }

    companion object {
        const val DEFAULT_PORT = 8728
        private const val MAX_WORD = 16 * 1024 * 1024

        /** Conecta por el puerto indicado e inicia sesión. */
        fun connect(
            host: String,
            port: Int,
            user: String,
            password: String,
            timeoutMs: Int = 10_000,
        ): RouterOsApi {
            val socket = Socket()
            // timeoutMs bounds both the connect and every later blocking read. The specific
            // exceptions are all IOExceptions, so they are caught before the generic branch; each
            // path closes the socket before throwing a readable message.
            try {
                socket.connect(InetSocketAddress(host, port), timeoutMs)
                socket.soTimeout = timeoutMs
            } catch (e: ConnectException) {
                runCatching { socket.close() }
                throw IOException(
                    "El MikroTik $host no acepta conexiones en el puerto API $port. " +
                            "El servicio \"api\" está desactivado o usa otro puerto."
                )
            } catch (e: SocketTimeoutException) {
                runCatching { socket.close() }
                throw IOException(
                    "No hubo respuesta de $host:$port. Revise que el teléfono esté " +
                            "conectado a la red del MikroTik (no a la del hotspot) y que " +
                            "la IP sea correcta."
                )
            } catch (e: NoRouteToHostException) {
                runCatching { socket.close() }
                throw IOException(
                    "No se llega a $host desde este teléfono. Conéctese al WiFi o " +
                            "red del MikroTik."
                )
            } catch (e: IOException) {
                runCatching { socket.close() }
                throw IOException("No se pudo conectar a $host:$port (${e.message})")
            }
            val api = RouterOsApi(socket)
            try {
                // A failed login closes the half-open session and rethrows the original exception
                // unchanged.
                api.login(user, password)
            } catch (e: Exception) {
                api.close()
                throw e
            }
            return api
        }

        /** Longitud en el formato de palabras de la API de RouterOS. */
        fun encodeLength(n: Int): ByteArray = when {
            // Picks 1 to 5 big-endian bytes by size, marking the width in the first byte; e.g. 200
            // is at least 0x80 but below 0x4000, so it becomes 0x80 0xC8.
            n < 0x80 -> byteArrayOf(n.toByte())
            n < 0x4000 -> byteArrayOf((0x80 or (n shr 8)).toByte(), n.toByte())
            n < 0x200000 -> byteArrayOf(
                (0xC0 or (n shr 16)).toByte(), (n shr 8).toByte(), n.toByte()
            )
            n < 0x10000000 -> byteArrayOf(
                (0xE0 or (n shr 24)).toByte(), (n shr 16).toByte(),
                (n shr 8).toByte(), n.toByte()
            )
            else -> byteArrayOf(
                0xF0.toByte(), (n shr 24).toByte(), (n shr 16).toByte(),
                (n shr 8).toByte(), n.toByte()
            )
        }

        /** Atributos "=name=value" y ".tag" de una oración, sin su primera palabra. */
        fun attributes(sentence: List<String>): Map<String, String> {
            val map = linkedMapOf<String, String>()
            for (word in sentence.drop(1)) {
                if (word.startsWith("=")) {
                    // Searching from index 1 skips the leading '='; a word with no second '=',
                    // such as "=disabled", maps to an empty value.
                    val eq = word.indexOf('=', 1)
                    if (eq > 0) {
                        map[word.substring(1, eq)] = word.substring(eq + 1)
                    } else {
                        map[word.substring(1)] = ""
                    }
                } else if (word.startsWith(".tag=")) {
                    // Only the text after ".tag=" is kept, under the key ".tag"; any other word is
                    // ignored.
                    map[".tag"] = word.substring(5)
                }
            }
            return map
        }
    }
}
