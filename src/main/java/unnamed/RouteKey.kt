/*
 * Keys a flow by both endpoints; a zero port prints as the bare address.
 */
package unnamed

data class RouteKey(val srcIp: Int, val srcPort: Int, val dstIp: Int, val dstPort: Int) {
    override fun toString() = "${format(srcIp, srcPort)} -> ${format(dstIp, dstPort)}"

    private fun format(ip: Int, x: Int) = if (x != 0) "${ip.toIp()}:$x" else ip.toIp()
}
