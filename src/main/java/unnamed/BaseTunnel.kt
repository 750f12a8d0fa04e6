@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package unnamed

import java.io.FileDescriptor
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import sun.nio.ch.FileChannelImpl

/** A tun device; routes are sorted most specific first, as ClientSwitch takes the first that holds a destination. */
abstract class BaseTunnel(val vpn: RouteDesc, routes: Array<RouteDesc>) : AutoCloseable {
    abstract val fc: FileChannel
    val routes = routes.sortedArray()

    // A channel locks its reads and writes against each other, so writes go through a second
    // channel on the same descriptor while a read blocks on fc.
    private val out by lazy {
        FileOutputStream(FileChannelImpl::class.java.getDeclaredField("fd").apply { isAccessible = true }.get(fc) as FileDescriptor).channel
    }

    open fun read(x: ByteBuffer) = fc.read(x)
    open fun write(x: ByteBuffer) = out.write(x)
    override fun close() = fc.close()
}
