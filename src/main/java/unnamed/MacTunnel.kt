/*
 * Builds a macOS utun tunnel. Inside sudo it opens a kernel control socket, connects it to unit
 * tun+1, wraps the descriptor as a channel named utun<n>, and sets address, MTU and routes by
 * shell. read and write translate between bare IP packets and the 4-byte address-family prefix the
 * socket carries. They do this by shifting bytes within the buffer's backing array.
 */
package unnamed

import java.nio.ByteBuffer
import java.nio.channels.FileChannel

class MacTunnel(tun: Int,
                        vpn: RouteDesc,
                        routes: Array<RouteDesc>) : BaseTunnel(vpn, routes + vpn) {

    override val fc: FileChannel = sudo {
        // AF_SYSTEM, SOCK_DGRAM, SYSPROTO_CONTROL
        val fd = Native.socket(32, 2, 2)
        val info = ctl_info()
        try {
            // CTLIOCGINFO
            Native.ioctl(fd, 3227799043L, info)
            // Unit numbers start at 1 here, so tun 0 connects as unit 1 and appears as utun0.
            val addr = sockaddr_ctl(info.ctl_id, tun + 1)
            Native.connect(fd, addr, addr.size())
        } catch (e: Throwable) {
            // The descriptor has no channel yet to close it.
            Native.close(fd)
            throw e
        }
        val name = "utun$tun"
        // the channel is closed only when setup fails
        fd.open(name).let {
            try {
                shell(true, "ifconfig $name ${vpn.ipx} ${vpn.ip.toIp()}")
                shell(true, "ifconfig $name mtu 1400")
                this@MacTunnel.routes.forEach {
                    shell(true, "route add ${it.ipx} -iface $name")
                }
                shell(true, "netstat -nrf inet")
                it
            } catch (e: Throwable) {
                it.use { throw e }
            }
        }
    }

    /**
     * Requires a heap buffer holding the packet at 0 until limit, with at least 4 spare bytes in
     * its array. The packet shifts 4 bytes right in place and the prefix fills the gap, so a
     * 1400-byte packet is sent as 1404 bytes. The caller's buffer is left changed.
     */
    override fun write(x: ByteBuffer): Int {
        if (x.position() != 0 || x.arrayOffset() != 0) throw IllegalArgumentException()
        val n = x.limit()
        val arr = x.array()
        System.arraycopy(arr, 0, arr, 4, n)
        x.limit(n + 4)
        // AF_INET header
        return super.write(x.putInt(0, 2))
    }

    override fun read(x: ByteBuffer): Int {
        if (x.position() != 0 || x.arrayOffset() != 0) throw IllegalArgumentException()
        // Reads the prefix plus the packet, then shifts the packet left over the prefix. A read
        // under 4 bytes, including -1 at end of stream, is rejected. A 1404-byte read returns 1400
        // with position 1400.
        val n = super.read(x) - 4
        if (n < 0) throw IllegalStateException()
        val arr = x.array()
        System.arraycopy(arr, 4, arr, 0, n)
        x.position(n)
        return n
    }
}
