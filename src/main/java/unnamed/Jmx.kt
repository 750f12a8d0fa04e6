/*
 * Exposes the platform MBean server over JMX on one local address. startJmx first creates the RMI
 * registry with a socket factory bound to that address. It then starts a connector server on the
 * same host and port with the same factory. The returned Jmx keeps the address, URL, registry and
 * connector, and stops the connector when closed.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package unnamed

import java.lang.management.ManagementFactory
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.rmi.registry.LocateRegistry
import java.rmi.server.RMIServerSocketFactory
import javax.management.remote.JMXConnectorServer
import javax.management.remote.JMXConnectorServerFactory
import javax.management.remote.JMXServiceURL
import javax.management.remote.rmi.RMIConnectorServer
import sun.rmi.registry.RegistryImpl

/**
 * Holds what startJmx creates. toString shows the service URL and the bind address.
 */
class Jmx(val bind: InetAddress, val url: JMXServiceURL, val reg: RegistryImpl, val jmx: JMXConnectorServer) : AutoCloseable {
    override fun toString() = "$url(on $bind)"
    /**
     * Stops only the connector, and the registry held in reg stays exported.
     */
    override fun close() = jmx.stop()
}

/**
 * Starts an RMI registry and a JMX connector server for the platform MBean server, both
 * listening on isa's address alone and sharing its port.
 */
fun startJmx(isa: InetSocketAddress): Jmx {
    val a = isa.address
    val host = a.hostAddress
    // Sets the host that RMI stubs advertise to clients. The property is JVM-wide and stays set
    // after close.
    System.setProperty("java.rmi.server.hostname", host)
    // Backlog of 50, listening only on isa's address. This one factory instance is handed to both
    // the registry and the connector.
    val ssf = RMIServerSocketFactory { ServerSocket(it, 50, a) }
    val reg = LocateRegistry.createRegistry(isa.port, null, ssf) as RegistryImpl
    val url = JMXServiceURL("service:jmx:rmi://$host:${isa.port}/jndi/rmi://$host:${isa.port}/jmxrmi")
    val env = mapOf(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE to ssf)
    val jmx = JMXConnectorServerFactory.newJMXConnectorServer(url, env, ManagementFactory.getPlatformMBeanServer())
    jmx.start()
    return Jmx(a, url, reg, jmx)
}
