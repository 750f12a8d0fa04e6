/*
 * Runs the program as hub, a and b, each in its own network namespace, with the two node
 * namespaces joined by a bridge in the hub's. Ping then checks that a reaches b over the VPN and
 * that b reaches a's loopback network through its configured route. The ip netns commands need
 * root, and the namespaces are removed before and after the run.
 */
package unnamed

import java.io.File
import java.lang.management.ManagementFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A hub and nodes a and b, each started from the built classes in a network namespace of its own. */
class EndToEndTest {
    private val names = listOf("hub", "a", "b")
    private val setup = """
        for n in hub a b; do ip netns add vpn${'$'}n; ip -n vpn${'$'}n link set lo up; done
        ip -n vpnhub link add br0 type bridge
        ip -n vpnhub addr add 10.77.0.1/24 dev br0
        ip -n vpnhub link set br0 up
        for n in a b; do
          ip -n vpnhub link add p${'$'}n type veth peer name eth0 netns vpn${'$'}n
          ip -n vpnhub link set p${'$'}n master br0 up
          ip -n vpn${'$'}n link set eth0 up
        done
        ip -n vpna addr add 10.77.0.2/24 dev eth0
        ip -n vpnb addr add 10.77.0.3/24 dev eth0
        ip -n vpna addr add 10.20.0.1/16 dev lo
    """.trimIndent()

    private fun sh(cmd: String) = ProcessBuilder("sh", "-ec", cmd).inheritIO().start().waitFor()
    /**
     * Retries once a second up to 30 times, giving the three processes time to start.
     */
    private fun ping(ns: String, ip: String) = (1..30).any { sh("sleep 1; ip netns exec $ns ping -c1 -W1 $ip >/dev/null") == 0 }
    private fun clean() = names.forEach { sh("ip netns del vpn$it 2>/dev/null || true") }

    @Test
    fun nodesReachEachOtherAndRoutesThroughTheHub() {
        val conf = File("target/e2e.conf").apply {
            writeText("""
                key 000102030405060708090a0b0c0d0e0f
                hub hub 10.9.0.1/24 10.77.0.1:7000
                a node 10.9.0.2/24 10.77.0.1:7000
                b node 10.9.0.3/24 10.77.0.1:7000 10.20.0.0/16=10.9.0.2
            """.trimIndent())
        }
        val java = ProcessHandle.current().info().command().get()
        // Passes on only this JVM's --add flags, so the children get the same module access to
        // sun.nio.ch.
        val flags = ManagementFactory.getRuntimeMXBean().inputArguments.filter { it.startsWith("--add") }
        val classPath = System.getProperty("java.class.path")
        val ps = ArrayList<Process>()
        clean()
        try {
            assertEquals(0, sh(setup))
            names.forEach {
                // Each child runs main with the shared conf and its own profile name, and logs to
                // target/e2e-NAME.log.
                val cmd = listOf("ip", "netns", "exec", "vpn$it", java) + flags + listOf("-cp", classPath, "unnamed.MainKt", conf.path, it)
                ps += ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(File("target/e2e-$it.log")).start()
            }
            assertTrue(ping("vpna", "10.9.0.3"), "a pings b")
            assertTrue(ping("vpnb", "10.20.0.1"), "b reaches a's network through its route")
        } finally {
            // Children are stopped and waited for before their namespaces are deleted.
            ps.forEach { it.destroy(); it.waitFor() }
            clean()
        }
    }
}
