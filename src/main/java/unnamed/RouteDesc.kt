/*
 * Parses CIDR text into an address and mask for membership tests and prefix ordering.
 */
package unnamed

class RouteDesc(val ipx: String, val nodes: IntArray? = null) : Comparable<RouteDesc> {
    val ip: Int
    val mask: Int

    init {
        // ipx is in CIDR notation: address/prefix length
        val (address, prefix) = ipx.split('/')
        ip = address.toIp()
        val bits = prefix.toInt()
        // Shifting by 32 wraps to no shift, so /0 is handled separately.
        mask = if (bits == 0) 0 else -1 shl (32 - bits)
    }

    override fun toString() = "$ipx(${nodes?.joinToString { it.toIp() } ?: "internal route"})"

    /**
     * Reversed unsigned compare sorts longer prefixes first: /24 precedes /16.
     */
    override fun compareTo(other: RouteDesc) = other.mask.toUInt().compareTo(mask.toUInt())

    operator fun contains(ip: Int) = ((ip xor this.ip) and mask) == 0
}
