/*
 * Loads the settings and starts the named profile: a hub profile first binds one hub per listed
 * UDP address, each looping on its own thread, and every profile then joins as a node whose three
 * loops each get a thread.
 */
package unnamed

import java.nio.channels.DatagramChannel
import kotlin.concurrent.thread

/** Starts the profile NAME of the settings file SETTINGS: `java -jar switch.jar SETTINGS NAME`. */
fun main(args: Array<String>) {
    // Fewer than two arguments throws here.
    val (path, name) = args
    val settings = loadSettings(path)
    val p = profiles[name] ?: error("no profile $name in $path")
    settings.jmx?.let { cLog.info("jmx ${startJmx(it)}") }
    if (p.server) p.isas.forEach { isa ->
        val hub = HubSwitch(settings.key, DatagramChannel.open().bind(isa))
        thread(name = "hub $isa") { hub.loopHub() }
    }
    val vpn = RouteDesc(p.vpn)
    val c = ClientSwitch(p.tun(0, vpn, p.rts()), settings.key, p.isas.toTypedArray(), null)
    cLog.info("${p.name} joins as ${vpn.ip.toIp()} through ${p.isas}")
    thread(name = "tun") { c.loopTun() }
    thread(name = "beacon") { c.loopBeacon() }
    thread(name = "ipv4") { c.loopIpv4() }
}
