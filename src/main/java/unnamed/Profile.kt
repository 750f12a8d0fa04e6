/*
 * Holds a named setup's addresses, a route-array supplier and a BaseTunnel factory.
 */
package unnamed

import java.net.InetSocketAddress

data class Profile(
    val name: String,
    val server: Boolean,
    val vpn: String,
    val isas: Collection<InetSocketAddress>,
    val rts: () -> Array<RouteDesc>,
    val tun: (Int, RouteDesc, Array<RouteDesc>) -> BaseTunnel
)
