/*
 * Binds a RouteKey to a node, caching the node's vpn as four big-endian bytes.
 */
package unnamed

import java.nio.ByteBuffer

data class RouteValue(val k: RouteKey, var node: Node, var seen: Double) {
    val bytes = ByteBuffer.allocate(4).apply { putInt(node.vpn) }.array()

    override fun toString() = "$k using ${node.vpn.toIp()}(${(upTime() - seen).seen()})"
}
