package com.obnelor.hotspot.mikrotik

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Descubrimiento de MikroTik en la LAN por el protocolo Neighbor Discovery
 * Protocol propietario de MikroTik (MNDP, UDP 5678). El router responde a
 * peticiones de difusion con un paquete TLV que incluye identity, MAC,
 * version de RouterOS y board.
 */
object Mndp {
    const val PORT = 5678

    private const val T_MAC = 1
    private const val T_IDENTITY = 5
    private const val T_VERSION = 7
    private const val T_PLATFORM = 8
    private const val T_UPTIME = 10
    private const val T_BOARD = 12
    private const val T_IFACE = 16
    private const val T_IPV4 = 17

    val REQUEST = byteArrayOf(0, 0, 0, 0)

    fun parse(data: ByteArray, length: Int = data.size, sourceIp: String = ""): MikrotikDevice? {
        // Needs the 4-byte header plus one 4-byte TLV header. A bare 4-byte request, including our
        // own if it comes back, gives null.
        if (length < 8) return null
        val buf = ByteBuffer.wrap(data, 0, length).order(ByteOrder.BIG_ENDIAN)
        buf.position(4) // salta la cabecera de 4 bytes
        var ip = ""
        var mac = ""
        var identity = ""
        var version = ""
        var board = ""
        var platform = ""
        var iface = ""
        var uptime = 0L
        // Trailing bytes shorter than a TLV header are ignored.
        while (buf.remaining() >= 4) {
            val type = buf.short.toInt() and 0xFFFF
            val len = buf.short.toInt() and 0xFFFF
            // A TLV longer than the remaining bytes rejects the whole packet, not just that field.
            if (len > buf.remaining()) return null
            val value = ByteArray(len)
            buf.get(value)
            when (type) {
                T_MAC -> if (len == 6) mac = value.joinToString(":") { "%02X".format(it) }
                T_IDENTITY -> identity = value.text()
                T_VERSION -> version = value.text()
                T_PLATFORM -> platform = value.text()
                T_BOARD -> board = value.text()
                T_IFACE -> iface = value.text()
                T_IPV4 -> if (len == 4) ip = value.joinToString(".") {
                    (it.toInt() and 0xFF).toString()
                }
                // Uptime is read little-endian, unlike the big-endian TLV headers, and masked to
                // unsigned 32 bits. Bytes 10 00 00 00 give 16 seconds.
                T_UPTIME -> if (len == 4) uptime = ByteBuffer.wrap(value)
                    .order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL
            }
        }
        if (mac.isEmpty() && identity.isEmpty()) return null // sin datos: no es un MikroTik MNDP
        // The IPv4 TLV wins. The sender address is used only when it is absent.
        val resolvedIp = ip.ifBlank { sourceIp }
        if (resolvedIp.isBlank() || resolvedIp == "0.0.0.0") return null
        return MikrotikDevice(
            ip = resolvedIp,
            mac = mac,
            identity = identity,
            version = version,
            board = board,
            platform = platform,
            iface = iface,
            uptimeSeconds = uptime
        )
    }

    /**
     * Trims every char up to ' ', including spaces and NULs, from both ends.
     */
    private fun ByteArray.text(): String = String(this, Charsets.UTF_8).trim { it <= ' ' }

    /**
     * Escanea la LAN durante [durationMs] y entrega cada equipo nuevo por
     * [onFound]. La peticion se envia cada 2 s a 255.255.255.255 y a
     * [extraTargets].
     */
    fun discover(
        durationMs: Long,
        extraTargets: List<InetAddress> = emptyList(),
        isCancelled: () -> Boolean = { false },
        onFound: (MikrotikDevice) -> Unit
    ) {
        // Con reuseAddress el puerto fijo puede compartirse con otras apps.
        var unbound: DatagramSocket? = null
        val socket = try {
            DatagramSocket(null).also { unbound = it }.apply {
                reuseAddress = true
                broadcast = true
                bind(InetSocketAddress(PORT))
            }
        } catch (e: SocketException) {
            // Si el puerto no esta disponible se usa un puerto efimero.
            unbound?.close()
            DatagramSocket().apply { broadcast = true }
        }
        socket.use { sock ->
            sock.soTimeout = 500
            val seen = HashSet<String>()
            val targets = listOf(InetAddress.getByName("255.255.255.255")) + extraTargets
            val deadline = System.currentTimeMillis() + durationMs
            val buf = ByteArray(2048)
            // Zero makes the first pass send at once.
            var nextSend = 0L
            while (System.currentTimeMillis() < deadline && !isCancelled()) {
                val now = System.currentTimeMillis()
                if (now >= nextSend) {
                    targets.forEach { target ->
                        runCatching {
                            // Send failures are ignored per target so one bad address does not
                            // stop the others.
                            sock.send(DatagramPacket(REQUEST, REQUEST.size, target, PORT))
                        }
                    }
                    nextSend = now + 2000
                }
                val packet = DatagramPacket(buf, buf.size)
                try {
                    sock.receive(packet)
                } catch (e: SocketTimeoutException) {
                    continue
                }
                val device = parse(packet.data, packet.length, packet.address?.hostAddress.orEmpty())
                // seen.add returns false for a repeated key, so onFound fires once per device per
                // scan.
                if (device != null && seen.add(device.key)) onFound(device)
            }
        }
    }
}
