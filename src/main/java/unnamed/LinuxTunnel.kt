/*
 * Opens the Linux TUN device and attaches it to interface tun<n>. Shell commands then enable IPv4
 * forwarding, set the VPN address and an MTU of 1400, and route each given network through the
 * interface. A NAT masquerade rule is added for the VPN range. The configured channel becomes the
 * fc that BaseTunnel uses. The vpn route is appended only to the list passed to the base class,
 * not to the local routing loop.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package unnamed

import java.io.FileDescriptor
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import sun.nio.ch.FileChannelImpl
import sun.nio.ch.IOUtil

class LinuxTunnel(tun: Int,
                          vpn: RouteDesc,
                          routes: Array<RouteDesc>) : BaseTunnel(vpn, routes + vpn) {

    // the channel is closed only when setup fails
    override val fc: FileChannel = FileChannel.open(Paths.get("/dev/net/tun"), StandardOpenOption.READ, StandardOpenOption.WRITE).let {
        try {
            Files.write(Paths.get("/proc/sys/net/ipv4/ip_forward"), byteArrayOf('1'.code.toByte()))
            val name = "tun$tun"
            // Reads the JDK channel's private fd field by reflection to obtain the raw descriptor
            // that ioctl needs. This depends on access to sun.nio.ch internals.
            val fd = FileChannelImpl::class.java.getDeclaredField("fd").apply { isAccessible = true }.get(it) as FileDescriptor
            // TUNSETIFF
            Native.ioctl(IOUtil.fdVal(fd), 0x400454ca, ifreq(name))
            shell(true, "ifconfig $name ${vpn.ipx} ${vpn.ip.toIp()}")
            shell(true, "ifconfig $name mtu 1400")
            routes.forEach {
                shell(true, "ip route add ${it.ipx} dev $name")
            }
            // Deleting any existing rule first keeps repeated starts from stacking duplicate
            // masquerade rules.
            shell(false, "iptables -t nat -D POSTROUTING -s ${vpn.ipx} -j MASQUERADE")
            shell(true, "iptables -t nat -A POSTROUTING -s ${vpn.ipx} -j MASQUERADE")
            shell(true, "iptables -t nat -nvL POSTROUTING")
            shell(true, "route")
            shell(false, "systemctl stop firewalld")
            it
        } catch (e: Throwable) {
            // use closes the channel and rethrows e, and any failure while closing is attached to
            // e as suppressed.
            it.use { throw e }
        }
    }
}
