/*
 * Tests the router API client, the installer's inspection and setup-script steps, the VPN choice
 * rule and the discovery packet parser against a local socket peer. FakeRouter accepts connections
 * on a loopback port and decodes each sentence of length-prefixed words. It stores each sentence
 * in heard and writes back whatever its answer function returns. So each test scripts the replies
 * and afterwards checks the exact words the client sent and their order. The companion builds
 * reply sentences and discovery packets.
 */
package com.obnelor.hotspot

import com.obnelor.hotspot.mikrotik.MikrotikInstaller
import com.obnelor.hotspot.mikrotik.Mndp
import com.obnelor.hotspot.mikrotik.RouterOsApi
import com.obnelor.hotspot.mikrotik.RouterOsException
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/**
 * A RouterOS API peer on 127.0.0.1 (GAPS §10.2): it reads length-prefixed words up to the empty
 * one, records each sentence in [heard], and writes back the sentences [answer] gives for it.
 */
internal class FakeRouter(val answer: (List<String>) -> List<List<String>>) : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port, bound to loopback only. port then reads the chosen
     * one.
     */
    private val server = ServerSocket(0, 10, InetAddress.getLoopbackAddress())
    val port = server.localPort
    /**
     * Written from connection threads and read by the test thread, so a copy-on-write list keeps
     * the reads consistent.
     */
    val heard = CopyOnWriteArrayList<List<String>>()
    /**
     * The command word of each heard sentence, in arrival order.
     */
    val commands get() = heard.map { it[0] }

    init {
        // The accept loop ends when close() makes accept throw. Each connection runs on its own
        // daemon thread, and any error there just ends that connection.
        thread(isDaemon = true) {
            while (true) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { s.use { serve(DataInputStream(it.getInputStream()), it.getOutputStream()) } } }
            }
        }
    }

    private fun serve(inp: DataInputStream, out: java.io.OutputStream) {
        while (true) {
            // Reads words until the zero length that ends a sentence. At end of stream the read
            // throws, which the caller's runCatching absorbs.
            val words = generateSequence { len(inp).takeIf { it > 0 }?.let { n -> String(ByteArray(n).also(inp::readFully)) } }.toList()
            heard += words
            // /quit is recorded but gets no reply, and the connection closes.
            if (words.firstOrNull() == "/quit") return
            val bytes = ByteArrayOutputStream()
            for (s in answer(words)) {
                // Each reply sentence is written as its words, each preceded by its encoded
                // length, and then a zero byte.
                for (w in s) w.toByteArray().let { b -> bytes.write(enc(b.size)); bytes.write(b) }
                bytes.write(0)
            }
            out.write(bytes.toByteArray()); out.flush()
        }
    }

    /**
     * Decodes one to three length bytes. Below 0x80 the byte itself is the length. Up to 0xBF, its
     * low 6 bits are the high byte of a two-byte length. Above that, its low 5 bits are the top of
     * a three-byte length. Examples: 0x80 0xC8 gives 200, and 0xC0 0x4E 0x20 gives 20000.
     */
    private fun len(i: DataInputStream): Int = i.readUnsignedByte().let { c ->
        if (c < 0x80) c else if (c < 0xC0) c and 0x3F shl 8 or i.readUnsignedByte()
        else (c and 0x1F shl 16) or (i.readUnsignedByte() shl 8) or i.readUnsignedByte()
    }

    /**
     * Mirrors len: 200 becomes 0x80 0xC8, while 20000, which is at least 0x4000, becomes 0xC0 0x4E
     * 0x20.
     */
    private fun enc(n: Int) = when {
        n < 0x80 -> byteArrayOf(n.toByte())
        n < 0x4000 -> byteArrayOf((n shr 8 or 0x80).toByte(), n.toByte())
        else -> byteArrayOf((n shr 16 or 0xC0).toByte(), (n shr 8).toByte(), n.toByte())
    }

    /**
     * Closing the server socket stops the accept loop. Open connections end when their client
     * closes.
     */
    override fun close() = server.close()

    companion object {
        val done = listOf("!done")
        // re prefixes each attribute with = inside a !re sentence. trap gives an error sentence
        // followed by !done.
        fun re(vararg attrs: String) = listOf("!re") + attrs.map { "=$it" }
        fun trap(message: String) = listOf(listOf("!trap", "=message=$message"), done)

        /** The stand-in of GAPS §10.2: password "secret"; [runTrap] makes /system/script/run fail. */
        fun standIn(runTrap: () -> String? = { null }) = FakeRouter { w ->
            when (w[0]) {
                "/login" -> if ("=password=secret" in w) listOf(done) else trap("invalid user name or password (6)")
                "/system/identity/print" -> listOf(re("name=StandIn"), done)
                "/system/resource/print" -> listOf(re("version=7.15.3 (stable)", "board-name=CHR"), done)
                "/ip/hotspot/print" -> listOf(re("name=hotspot1", "interface=bridge"), done)
                "/system/script/add" -> listOf(listOf("!done", "=ret=*1"))
                "/system/script/run" -> runTrap()?.let { trap(it) } ?: listOf(done)
                else -> listOf(done)
            }
        }

        /** An MNDP packet: 4 header bytes, then (type, value) TLVs with big-endian u16 type and length. */
        fun mndp(vararg tlvs: Pair<Int, ByteArray>) = ByteArrayOutputStream().apply {
            write(byteArrayOf(0, 0, 0, 1))
            // Type and length are written as 16-bit big-endian values with the type's high byte
            // fixed at 0, so types must be below 256 and lengths below 65536.
            for ((t, v) in tlvs) { write(byteArrayOf(0, t.toByte(), (v.size shr 8).toByte(), v.size.toByte())); write(v) }
        }.toByteArray()
        val MAC = byteArrayOf(2, 0, 0, 0, 0, 1)
    }
}

class RouterOsTest {
    private fun connect(r: FakeRouter, password: String = "secret") = RouterOsApi.connect("127.0.0.1", r.port, "admin", password)

    @Test fun legacyLoginAnswersTheMd5ChallengeWithTheRoutersOwnFormula() {
        val challenge = "0123456789abcdef0123456789abcdef"
        val md5 = MessageDigest.getInstance("MD5").apply {
            // The expected answer is MD5 over a zero byte, the password bytes and the challenge
            // decoded from hex, printed as lowercase hex.
            update(0); update("clave".toByteArray()); update(challenge.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
        }.digest().joinToString("") { "%02x".format(it) }
        FakeRouter { w ->
            when {
                w[0] != "/login" -> listOf(FakeRouter.done)
                "=password=clave" in w -> listOf(listOf("!done", "=ret=$challenge"))
                "=response=00$md5" in w -> listOf(FakeRouter.done)
                else -> FakeRouter.trap("bad response")
            }
        }.use { r ->
            connect(r, "clave").close()
            // heard[0] is the first /login with the plain password. The challenge in its reply
            // makes the client send a second /login whose response is "00" plus that hash.
            assertEquals(listOf("/login", "=name=admin", "=response=00$md5"), r.heard[1])
        }
    }

    @Test fun longWordsTravelWithTwoAndThreeByteLengthsBothWays() {
        FakeRouter { w -> listOf(listOf("!re") + w.drop(1), FakeRouter.done) }.use { r ->
            connect(r).use { api ->
                for (n in listOf(200, 20_000)) {
                    // 200 needs a two-byte length and 20000 a three-byte one, both in the request
                    // and in the echoed reply.
                    val v = "x".repeat(n)
                    assertEquals(listOf(mapOf("source" to v)), api.call("/echo", mapOf("source" to v)))
                }
            }
        }
    }

    @Test fun theFirstTrapIsThrownOnlyAfterDoneSoTheNextCallStillReadsItsOwnReply() {
        FakeRouter { w ->
            if (w[0] == "/bad") listOf(listOf("!trap", "=message=uno"), listOf("!trap", "=message=dos"), FakeRouter.done)
            else listOf(FakeRouter.re("name=ok"), FakeRouter.done)
        }.use { r ->
            connect(r).use { api ->
                try { api.call("/bad"); fail() } catch (e: RouterOsException) { assertEquals("uno", e.message) }
                // The failed call read past both traps to the final !done before throwing the
                // first message, so this call gets its own reply rather than leftovers.
                assertEquals("ok", api.call("/good").single()["name"])
            }
        }
    }

    @Test fun inspectTakesAHotspotTrapAsNoHotspotAndAnObnelorUserAsAnEarlierInstall() {
        FakeRouter { w ->
            when (w[0]) {
                "/ip/hotspot/print" -> FakeRouter.trap("no such command")
                "/user/print" -> listOf(FakeRouter.re(".id=*3"), FakeRouter.done)
                else -> listOf(FakeRouter.done)
            }
        }.use { r ->
            val f = connect(r).use { MikrotikInstaller.inspect(it, "127.0.0.1") }
            // A trap on the hotspot print gives an empty list rather than an error, and a matching
            // user row marks an earlier install.
            assertEquals(emptyList<String>(), f.hotspots)
            assertTrue(f.alreadyInstalled)
            // The user query asks only for .id and filters by name with a ? query word.
            assertEquals(listOf("/user/print", "=.proplist=.id", "?name=obnelor"), r.heard.first { it[0] == "/user/print" })
        }
    }

    @Test fun setupScriptReplacesLeftoversRunsByItsIdAndRemovesItselfEvenWhenTheRunFails() {
        // ret decides whether script add returns the new id. In both peers the run always traps
        // and the print always finds leftover *9.
        fun peer(ret: Boolean) = FakeRouter { w ->
            when (w[0]) {
                "/system/script/print" -> listOf(FakeRouter.re(".id=*9"), FakeRouter.done)
                "/system/script/add" -> listOf(if (ret) listOf("!done", "=ret=*A") else FakeRouter.done)
                "/system/script/run" -> FakeRouter.trap("expected end of command")
                else -> listOf(FakeRouter.done)
            }
        }
        peer(true).use { r ->
            try { connect(r).use { MikrotikInstaller.runSetupScript(it, "/log info hola") }; fail() } catch (e: RouterOsException) {
                assertEquals("expected end of command", e.message)
            }
            // Order of steps: find and remove any leftover by name, add the script, run it by the
            // returned id, then look it up and remove it again despite the failed run. The run's
            // trap message is what gets thrown.
            assertEquals(listOf("/login", "/system/script/print", "/system/script/remove", "/system/script/add", "/system/script/run",
                "/system/script/print", "/system/script/remove"), r.commands.take(7))
            assertEquals(listOf("/system/script/run", "=.id=*A"), r.heard[4])
            assertEquals(listOf("/system/script/print", "=.proplist=.id", "?name=obnelor-setup"), r.heard[1])
        }
        peer(false).use { r ->
            try { connect(r).use { MikrotikInstaller.runSetupScript(it, "x") }; fail() } catch (e: RouterOsException) {
                assertEquals("El MikroTik no creo el script", e.message)
            }
            // Without an id from add nothing is run, and a different error is thrown.
            assertFalse("/system/script/run" in r.commands)
        }
    }

    @Test fun recommendedVpnIsWireguardOnlyFromRouterOs7AndAmongTheOffered() {
        val all = listOf("wireguard", "sstp", "openvpn")
        // From version 7, wireguard is chosen when it is offered. On version 6, sstp is chosen
        // when offered, then openvpn. The last case shows sstp even when only wireguard is
        // offered.
        assertEquals("wireguard", MikrotikInstaller.recommendedVpn(7, all))
        assertEquals("sstp", MikrotikInstaller.recommendedVpn(6, all))
        assertEquals("openvpn", MikrotikInstaller.recommendedVpn(6, listOf("wireguard", "openvpn")))
        assertEquals("sstp", MikrotikInstaller.recommendedVpn(6, listOf("wireguard")))
    }

    @Test fun mndpReadsEveryTlvWithALittleEndianUptime() {
        val d = Mndp.parse(FakeRouter.mndp(1 to FakeRouter.MAC, 5 to "StandIn".toByteArray(), 7 to "7.15.3 (stable)".toByteArray(),
            8 to "MikroTik".toByteArray(), 10 to byteArrayOf(0x10, 0x0E, 0, 0), 12 to "CHR\u0000".toByteArray(),
            16 to "ether1".toByteArray(), 17 to byteArrayOf(10, 0, 0, 1)), sourceIp = "192.168.88.1")!!
        // The IP TLV 17 wins over the sender address, and the trailing NUL in the board TLV is
        // dropped.
        assertEquals(listOf("10.0.0.1", "02:00:00:00:00:01", "StandIn", "7.15.3 (stable)", "MikroTik", "CHR", "ether1"),
            listOf(d.ip, d.mac, d.identity, d.version, d.platform, d.board, d.iface))
        // The uptime bytes 0x10 0x0E 0 0 are read little-endian: 0x0E10 is 3600 seconds.
        assertEquals(3600L, d.uptimeSeconds)
    }

    @Test fun mndpTakesTheSenderWithoutAnIpTlvAndRejectsShortEmptyOverlongOrZeroPackets() {
        val name = 5 to "R".toByteArray()
        // Without TLV 17, the sender address becomes the IP.
        assertEquals("192.168.88.1", Mndp.parse(FakeRouter.mndp(name), sourceIp = "192.168.88.1")!!.ip)
        assertNull(Mndp.parse(Mndp.REQUEST, sourceIp = "192.168.88.1"))
        // A version without TLV 5 gives null, as does the parser's own request packet.
        assertNull(Mndp.parse(FakeRouter.mndp(7 to "7.1".toByteArray()), sourceIp = "192.168.88.1"))
        // Dropping the last byte leaves a TLV longer than the remaining data, which gives null.
        assertNull(Mndp.parse(FakeRouter.mndp(name).let { it.copyOf(it.size - 1) }, sourceIp = "192.168.88.1"))
        assertNull(Mndp.parse(FakeRouter.mndp(name, 17 to byteArrayOf(0, 0, 0, 0))))
        assertNull(Mndp.parse(FakeRouter.mndp(name)))
    }
}
