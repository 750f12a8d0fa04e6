package unnamed

import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer

/** The hub's node list: a count, then each node's address, UDP address and age at now. */
fun ByteBuffer.write(now: Double, nodes: Collection<Node>): ByteBuffer {
    putInt(nodes.size)
    nodes.forEach {
        val a = it.isa.address.address
        putInt(it.vpn).put(a.size.toByte()).put(a).putShort(it.isa.port.toShort()).putDouble(now - it.seen)
    }
    return this
}

/** The node list as the uplink reported it, each age moved onto the reader's clock at seen. */
fun read(b: ByteBuffer, seen: Double, uplink: Int) = List(b.getInt()) {
    val vpn = b.getInt()
    val a = ByteArray(b.get().toInt()).also { b.get(it) }
    val isa = InetSocketAddress(InetAddress.getByAddress(a), b.getShort().toUInt())
    Node(vpn, isa, uplink, seen - b.getDouble())
}
