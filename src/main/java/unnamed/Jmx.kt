package unnamed

import java.net.InetAddress
import javax.management.remote.JMXConnectorServer
import javax.management.remote.JMXServiceURL
import sun.rmi.registry.RegistryImpl

class Jmx(val bind: InetAddress, val url: JMXServiceURL, val reg: RegistryImpl, val jmx: JMXConnectorServer) : AutoCloseable {
    override fun toString() = "$url(on $bind)"
    /**
     * Closing stops the connector server only; reg is left as it is.
     */
    override fun close() = jmx.stop()
}
