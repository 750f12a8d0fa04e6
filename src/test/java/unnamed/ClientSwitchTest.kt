/*
 * Tests the client's route choice and the AES-GCM sealing against settings loaded from a temporary
 * file. Each route test joins a profile on a tunnel whose channel throws if touched. It gives that
 * client a hub node list written with write and parsed with read, then asks selectRoute about a
 * hand-built IPv4 header.
 */
package unnamed

import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import javax.crypto.AEADBadTagException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ClientSwitchTest {
    /**
     * Loading also fills the global profiles map that join reads, so this initializer must run
     * before any test.
     */
    private val settings = loadSettings(File.createTempFile("switch", ".conf").apply {
        writeText("""
            key 000102030405060708090a0b0c0d0e0f
            a node 10.9.0.2/24 127.0.0.1:7000
            b node 10.9.0.3/24 127.0.0.1:7000 10.20.0.0/16=10.9.0.2 0.0.0.0/0=10.9.0.1
        """.trimIndent())
    }.path)

    /** A node joined as main joins it, on a tunnel that is never read or written. */
    private fun join(name: String): ClientSwitch {
        val p = profiles[name]!!
        val vpn = RouteDesc(p.vpn)
        val tun = object : BaseTunnel(vpn, p.rts() + vpn) {
            override val fc: FileChannel get() = error("no device")
        }
        return ClientSwitch(tun, settings.key, p.isas.toTypedArray(), null)
    }

    private fun node(ip: String, seen: Double) = Node(ip.toIp(), InetSocketAddress("127.0.0.1", 4000), -1, seen)

    /** Hands the nodes to c as the hub's answer reaches it: written by the hub, read by the node. */
    private fun hubAnswer(c: ClientSwitch, vararg nodes: Node) {
        val now = upTime()
        val b = ByteBuffer.allocate(1024).write(now, nodes.toList()).fl()
        // Ages move onto a clock 100 s ahead: a node written at now has age 0 and is seen at
        // now+100, the update time; one seen at now-5 has age 5 and lands at now+95.
        c.updateNodes(0, read(b, now + 100, 0), now + 100)
    }

    /**
     * A 20-byte IPv4 header: 0x45 is version 4 with a 5-word header, byte 9 is the protocol, 1 for
     * ICMP, the source is at 12 and the destination at 16.
     */
    private fun ping(dst: String) = ByteBuffer.allocate(20).put(0, 0x45).put(9, 1)
        .putInt(12, "10.9.0.3".toIp()).putInt(16, dst.toIp())

    @Test
    fun selectRouteTakesTheMostSpecificRoute() {
        val c = join("b")
        val now = upTime()
        hubAnswer(c, node("10.9.0.1", now), node("10.9.0.2", now), node("10.9.0.4", now))
        assertEquals("10.9.0.4", c.selectRoute(ping("10.9.0.4")).node.vpn.toIp())
        assertEquals("10.9.0.2", c.selectRoute(ping("10.20.7.1")).node.vpn.toIp())
        assertEquals("10.9.0.1", c.selectRoute(ping("192.0.2.1")).node.vpn.toIp())
    }

    @Test
    fun selectRouteFailsWithoutRouteOrConnectedNode() {
        val a = join("a")
        hubAnswer(a, node("10.9.0.3", upTime()))
        assertThrows<RouteException> { a.selectRoute(ping("192.0.2.1")) }

        // The hub last heard 10.9.0.2 five seconds ago: not connected.
        val b = join("b")
        hubAnswer(b, node("10.9.0.1", upTime()), node("10.9.0.2", upTime() - 5))
        assertThrows<RouteException> { b.selectRoute(ping("10.20.7.1")) }
        assertEquals("10.9.0.1", b.selectRoute(ping("192.0.2.1")).node.vpn.toIp())
    }

    @Test
    fun sealedDatagramIsRefusedOnceChanged() {
        val aad = ByteBuffer.allocate(4).putInt("10.9.0.2".toIp()).array()
        // Same key, nonce and aad on every call, so each seal gives the same bytes: 4 aad, 12
        // nonce, then ciphertext and tag.
        fun seal() = encryptAesGcm(ByteBuffer.wrap("packet".toByteArray()), settings.key, ByteArray(12) { it.toByte() }, aad)
        // Position 4 skips the aad prefix; the tag is checked against the aad passed here, not
        // against the bytes in the buffer.
        fun open(b: ByteBuffer, aad: ByteArray) = b.position(4).decryptAesGcm(settings.key, 12, aad)

        val opened = open(seal(), aad)
        assertEquals("packet", String(opened.array(), 0, opened.limit()))
        // Byte 20 is the fifth ciphertext byte, after 4 aad and 12 nonce bytes, so the tag check
        // fails.
        val changed = seal().apply { put(20, (get(20) + 1).toByte()) }
        assertThrows<AEADBadTagException> { open(changed, aad) }
        // Unchanged bytes opened with controlBytes as aad also fail, because the aad differs from
        // the one sealed.
        assertThrows<AEADBadTagException> { open(seal(), controlBytes) }
    }
}
