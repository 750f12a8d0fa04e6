/*
 * Parses the settings file into the key, the optional JMX address and the global profile table,
 * and records the widest VPN address and profile name; profiles and both widths hold nothing until
 * loadSettings has run.
 */
package unnamed

import java.io.File
import java.net.InetSocketAddress
import java.security.Key
import javax.crypto.spec.SecretKeySpec

/** Every profile under its name and under its VPN address as an Int. */
var profiles: Map<Any, Profile> = emptyMap()
var maxVpnWidth = 0
var maxNameWidth = 0

class Settings(val key: Key, val jmx: InetSocketAddress?)

fun String.toIsa() = InetSocketAddress(substringBeforeLast(':'), substringAfterLast(':').toInt())

val Profile.ip get() = RouteDesc(vpn).ip

/**
 * Reads the settings: `key HEX`, an optional `jmx ADDRESS:PORT`, and one profile a line,
 * `NAME hub|node VPN/PREFIX HOST:PORT[,HOST:PORT...] [CIDR=VPN[,VPN...] ...]`.
 */
fun loadSettings(path: String): Settings {
    var key: Key? = null
    var jmx: InetSocketAddress? = null
    val ps = ArrayList<Profile>()
    // Picked once per load from the OS name and handed to each profile to build its tunnel.
    val tun: (Int, RouteDesc, Array<RouteDesc>) -> BaseTunnel =
        if (System.getProperty("os.name").startsWith("Mac")) ::MacTunnel else ::LinuxTunnel
    File(path).readLines().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }.forEach { line ->
        val w = line.split(Regex("\\s+"))
        when (w[0]) {
            "key" -> key = SecretKeySpec(w[1].chunked(2).map { it.toInt(16).toByte() }.toByteArray(), "AES")
            "jmx" -> jmx = w[1].toIsa()
            else -> {
                val routes = w.drop(4).map {
                    val (cidr, vpns) = it.split('=')
                    RouteDesc(cidr, vpns.split(',').map { v -> v.toIp() }.toIntArray())
                }.toTypedArray()
                ps += Profile(w[0], w[1] == "hub", w[2], w[3].split(',').map { it.toIsa() }, { routes }, tun)
            }
        }
    }
    // Each profile appears twice, under its name and its Int address; a later duplicate key
    // overwrites an earlier one.
    profiles = ps.flatMap { listOf(it.name to it, it.ip to it) }.toMap()
    maxVpnWidth = ps.maxOfOrNull { it.ip.toIp().length } ?: 0
    maxNameWidth = ps.maxOfOrNull { it.name.length } ?: 0
    return Settings(requireNotNull(key) { "no key in $path" }, jmx)
}
