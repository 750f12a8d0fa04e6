/*
 * Starts the JMX server on a free port, reads the platform Runtime Uptime through a remote
 * connection, and checks that the same URL refuses connections after close.
 */
package unnamed

import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import javax.management.ObjectName
import javax.management.remote.JMXConnectorFactory
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class JmxTest {
    @Test
    fun servesThePlatformBeansUntilClosed() {
        // Binding port 0 picks a free port, which is closed again so startJmx can bind it.
        val port = ServerSocket(0).use { it.localPort }
        val jmx = startJmx(InetSocketAddress("127.0.0.1", port))
        JMXConnectorFactory.connect(jmx.url).use {
            val upTime = it.mBeanServerConnection.getAttribute(ObjectName("java.lang:type=Runtime"), "Uptime")
            assertTrue(upTime as Long > 0)
        }
        jmx.close()
        assertThrows<IOException> { JMXConnectorFactory.connect(jmx.url) }
    }
}
