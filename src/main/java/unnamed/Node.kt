package unnamed

import java.net.InetSocketAddress

/** A peer as a hub saw it: uplink is the index of the uplink that reported it (-1 at the hub). */
data class Node(val vpn: Int, val isa: InetSocketAddress, val uplink: Int, val seen: Double)
