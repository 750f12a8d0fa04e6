/*
 * Runs a UDP hub that relays datagrams between nodes keyed by VPN address. loopHub reads every
 * datagram into one reused 64 KiB buffer, and an int read from it picks the path. Zero marks an
 * encrypted registration that records the sender's socket address under its VPN address and
 * answers with an encrypted reply built from the current uptime and all known nodes. Any other
 * value forwards the datagram to the node registered under that address. The nodes map is filled
 * only by registrations.
 */
package unnamed

import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.security.Key
import java.security.SecureRandom

class HubSwitch(val key: Key, val ch: DatagramChannel) : AutoCloseable {
    val nodes = HashMap<Int, Node>(16)
    val random = SecureRandom()

    fun loopHub() {
        // Refilled from SecureRandom before each reply.
        val nonce = ByteArray(12)
        val buffer = ByteBuffer.allocate(65536)
        while (ch.isOpen) {
            try {
                val isa = ch.receive(buffer.cl())!!
                val ip = buffer.fl().int
                when (ip) {
                    0 -> {
                        val vpnIp = buffer.decryptAesGcm(key, 12, controlBytes).int
                        val now = upTime()
                        val node = Node(vpnIp, isa as InetSocketAddress, -1, now)
                        // A node registering again under the same VPN address replaces its old
                        // entry, so the latest sender address wins.
                        nodes.put(vpnIp, node)
                        val out = buffer.cl().write(now, nodes.values).fl()
                        random.nextBytes(nonce)
                        ch.send(out.encryptAesGcm(key, nonce, controlBytes), isa)
                    }
                    else -> {
                        val node = nodes.get(ip)
                        if (node != null) {
                            ch.send(buffer, node.isa)
                        } else {
                            cLog.warn("no such node: ${ip.toIp()}")
                        }
                    }
                }
            } catch (t: Throwable) {
                cLog.warn("exception", t)
            }
        }
    }

    override fun close() = ch.close()
}
