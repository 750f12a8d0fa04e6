/*
 * Bridges a local tunnel and a set of UDP uplinks, carrying IP packets encrypted with AES-GCM.
 * loopTun reads packets from the tunnel, selectRoute picks a live Node for each flow, and send
 * encrypts the packet and sends it to that node's uplink. loopIpv4 handles incoming datagrams: it
 * writes data packets to the tunnel and passes control responses to updateNodes, which rebuilds
 * the live nodes map. loopBeacon sends a control message to every uplink on a fixed interval.
 * caught and recover share the failures map so each failing key is logged only once until it
 * recovers.
 */
package unnamed

import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.security.Key
import java.security.SecureRandom
import java.util.concurrent.Executor

class ClientSwitch(
    val tun: BaseTunnel,
    val key: Key,
    val uplinks: Array<InetSocketAddress>,
    val tpe: Executor?,
) : AutoCloseable {
    /**
     * Text shown in dump for an uplink column that has no node for that VPN address.
     */
    private val NA = cLog.color(Level.TRACE, "-")
    private val NOT_CONNECTED = arrayOfNulls<Node>(uplinks.size)
    /**
     * For each VPN address, holds the last Node reported by each uplink, indexed by uplink
     * position. Access is guarded by synchronized(map).
     */
    private val map = HashMap<Int, Array<Node?>>(16)
    /**
     * Starts at negative infinity, so the first response from an uplink always counts as a gap of
     * more than 4 and sets pendingDump.
     */
    private var upTimes = DoubleArray(uplinks.size) { Double.NEGATIVE_INFINITY }
    private var pendingDump = true
    val ch = DatagramChannel.open()

    override fun close() = ch.use { tun.close() }

    private fun getIpProtocol(buf: ByteBuffer) = buf[9].toInt()
    /**
     * The low nibble of byte 0 is the header length in 32-bit words; for 0x45 this gives 5 * 4 =
     * 20 bytes.
     */
    private fun getOffsetIpPayload(buf: ByteBuffer) = ((buf[0].toInt() and 0xf) * 4)
    private fun getDstIp(buf: ByteBuffer) = buf.getInt(16)
    private fun getSrcIp(buf: ByteBuffer) = buf.getInt(12)
    /**
     * The TCP flags byte is at payload offset 13, and bit value 2 is SYN.
     */
    private fun getTcpSYN(buf: ByteBuffer) = buf[getOffsetIpPayload(buf) + 13].toInt() and 2 != 0
    private fun getDstPort(buf: ByteBuffer) = buf.getShort(getOffsetIpPayload(buf) + 2).toUInt()
    private fun getSrcPort(buf: ByteBuffer) = buf.getShort(getOffsetIpPayload(buf)).toUInt()

    /**
     * Maps each flow to its chosen route so a flow stays on the same node. Entries idle for more
     * than 7200 seconds are dropped.
     */
    val cache = HashMap<RouteKey, RouteValue>(65536)
    var cacheTime = 0.0
    fun selectRoute(buffer: ByteBuffer): RouteValue {
        val seen = upTime()

        // Purges old entries at most once every 4 seconds.
        if (seen - cacheTime > 4) {
            cacheTime = seen
            cache.values.removeAll { seen - it.seen > 7200 }
        }

        val protocol = getIpProtocol(buffer)
        val k = when (protocol) {
            // UDP (17) and TCP (6) are keyed by ports as well; other protocols use port 0, so all
            // traffic between two addresses shares one entry.
            17, 6 -> RouteKey(getSrcIp(buffer), getSrcPort(buffer), getDstIp(buffer), getDstPort(buffer))
            else -> RouteKey(getSrcIp(buffer), 0, getDstIp(buffer), 0)
        }
        // A TCP SYN skips the cache, so a new connection gets a fresh choice that then replaces
        // the cached entry.
        val cached = if (protocol != 6 || !getTcpSYN(buffer)) cache[k] else null

        return if (cached != null) {
            // The cached node is replaced by the current live Node for the same VPN address, which
            // keeps its uplink and seen values fresh.
            val node = nodes[cached.node.vpn] ?: throw RouteException(k, "can't route $cached, connection lost")
            cached.node = node
            cached.seen = seen
            cached
        } else {
            // Uses the first route in tun.routes that contains the destination, so the order of
            // routes decides the match.
            val route = tun.routes.firstOrNull { it.contains(k.dstIp) } ?: throw RouteException(k, "no route configured for $k")
            // A route that lists nodes picks a random live node from them and throws if none is
            // live. Only when route.nodes is null does the packet go to the node whose VPN address
            // equals the destination.
            val v = route.nodes?.let { nd ->
                val rts = nd.mapNotNull { nodes[it] }
                if (rts.isEmpty()) throw RouteException(k, "no connection for $k using $route")
                RouteValue(k, rts.random(), seen)
            } ?: nodes[k.dstIp]?.run { RouteValue(k, this, seen) }
            if (v == null) throw RouteException(k, "no internal connection for $k")
            cache[k] = v
            v
        }
    }

    fun send(m: ByteBuffer, rv: RouteValue?) {
        // Each send uses a new random 12-byte nonce. Control messages use controlBytes as the AAD
        // instead of the route's bytes.
        val nb = encryptAesGcm(m, key, ByteArray(12).also { random.nextBytes(it) }, rv?.bytes ?: controlBytes)
        // A routed packet goes only to its node's uplink, through a one-element range; a control
        // message goes to every uplink.
        for (i in rv?.node?.run { uplink..uplink } ?: uplinks.indices) {
            try {
                ch.send(nb.rew(), uplinks[i])
                recover(rv?.k ?: "uplink $i")
            } catch (e: Throwable) {
                caught(rv?.k ?: "uplink $i", (if (rv != null) "network failure while sending $rv" else "uplink $i failure") + ": ${e.simpleString}")
            }
        }
    }

    val random = SecureRandom()
    fun loopTun() = ByteBuffer.allocate(65536).run {
        while (true) try {
            tun.read(cl())

            // select destination
            val rv = selectRoute(fl())

            if (tpe != null) {
                // With an executor, the packet is copied because the shared read buffer is
                // refilled before the task may run.
                val m = ByteBuffer.allocate(remaining()).put(this).fl()
                tpe.execute { send(m, rv) }
            } else send(this, rv)
        } catch (e: RouteException) {
            caught(e.k, e.message)
        } catch (e: Throwable) {
            cLog.warn("exception", e)
        }
    }

    var nodes = HashMap<Int, Node>()
    val failures = hashMapOf<Any, Double>()
    /**
     * Logs m only when k is not already recorded, then keeps its first failure time. Records older
     * than 7200 seconds are dropped, so a key that fails again after that is logged again.
     */
    fun caught(k: Any, m: Any?) {
        synchronized(failures) {
            val n = upTime()
            failures.values.removeAll { n - it > 7200 }
            failures.computeIfAbsent(k) {
                cLog.trace(m)
                n
            }
        }
    }

    fun recover(k: Any) {
        // Logs recovery only if k had a recorded failure, together with how long it lasted.
        synchronized(failures) { failures.remove(k) }?.let {
            cLog.trace("$k back-online, failures seen ${(upTime() - it).seen()}")
        }
    }

    fun loopBeacon() = ByteBuffer.allocate(4).putInt(tun.vpn.ip).fl().run {
        while (true) {
            send(rew(), null)
            sleep(0.8)
        }
    }

    /**
     * Prints one row per VPN address, taken from map plus the Int keys of profiles, and one column
     * per uplink showing the node's age. Ages under 4 are coloured INFO, older ones ERROR, and
     * addresses without a profile WARN; ws holds each column's widest cell for padding.
     */
    fun dump(pfx: String, upTime: Double = upTime()) {
        pendingDump = false
        var msg = pfx
        val ks = profiles.keys.filterIsInstance<Int>()
        val ws = IntArray(uplinks.size)
        // Works on a sorted copy, so putIfAbsent never changes the shared map.
        val map = synchronized(map) { map.toSortedMap() }
        ks.forEach { k -> map.putIfAbsent(k, NOT_CONNECTED) }
        map.map { (vpn, m) ->
            val n = profiles[vpn]?.name
            cLog.color(Level.FATAL, vpn.toIp().padStart(maxVpnWidth)) + ' ' + (n ?: "").padEnd(maxNameWidth) to
                    m.mapIndexed { i, it ->
                        val s = if (it != null) (upTime - it.seen).let { age -> cLog.color(if (n == null) Level.WARN else if (age < 4) Level.INFO else Level.ERROR, age.seen()) }
                        else NA
                        if (s.length > ws[i]) ws[i] = s.length
                        s
                    }.toTypedArray()
        }.forEach { (head, cells) ->
            cells.indices.forEach { i ->
                cells[i] = cells[i].padStart(ws[i])
            }
            msg += cells.joinToString("  ", "\n  $head  ")
        }
        cLog.info(msg)
    }

    private fun conn(vpn: Int, isa: InetSocketAddress, age: Double) {
        profiles[vpn] ?: return
        cLog.info("${vpn.toIp()}($isa) connected ${age.seen()}")
    }

    private fun lost(vpn: Int, isa: InetSocketAddress, age: Double) {
        profiles[vpn] ?: return
        cLog.warn("${vpn.toIp()}($isa) lost connection ${age.seen()}")
    }

    /**
     * After storing uplink i's nodes, picks for each VPN address the node from the lowest-indexed
     * uplink seen within 4 seconds. For example, if uplink 0 saw it 6 seconds ago and uplink 1 saw
     * it 1 second ago, uplink 1's node is used.
     */
    fun updateNodes(i: Int, ns: Collection<Node>, upTime: Double) {
        synchronized(map) {
            ns.forEach { n ->
                map.computeIfAbsent(n.vpn) { arrayOfNulls(uplinks.size) }[i] = n
            }
        }

        val live = HashMap<Int, Node>(nodes.size)
        // On the first build nodes is empty, so the initial nodes are not logged as connects.
        val logConnects = nodes.isNotEmpty()
        map.values.forEach {
            for (n in it) {
                if (n != null && upTime - n.seen <= 4) {
                    if (logConnects && n.vpn !in nodes) conn(n.vpn, n.isa, upTime - n.seen)
                    live[n.vpn] = n
                    break
                }
            }
        }

        nodes.values.forEach { n -> if (n.vpn !in live) lost(n.vpn, n.isa, upTime - n.seen) }
        // Replaced as a whole map, not changed in place.
        nodes = live

        // A gap of more than 4 seconds since this uplink's last response marks pendingDump. The
        // next response within 4 seconds then prints the table, so a response at 0 followed by one
        // at 0.8 prints it once.
        if (upTime - upTimes[i] > 4) {
            pendingDump = true
        } else if (pendingDump) {
            dump("uplink resumed", upTime)
        }

        upTimes[i] = upTime
    }

    fun loopIpv4() = ByteBuffer.allocate(65536).run {
        // AAD for data packets, holding this node's own VPN address.
        val aad = ByteBuffer.allocate(4).putInt(0, tun.vpn.ip).array()
        while (true) {
            try {
                val isa = try {
                    ch.receive(cl())
                } catch (e: Throwable) {
                    caught("uplink", "uplink failure: ${e.simpleString}")
                    continue
                }
                recover("uplink")

                // A first int of zero marks a control response; any other value is a data packet
                // that is decrypted and written to the tunnel.
                if (fl().getInt() != 0) tun.write(decryptAesGcm(rew(), key, 12, aad))
                else {
                    // Only configured uplink addresses are accepted, and their index selects the
                    // column in updateNodes.
                    val server = uplinks.indexOf(isa)
                    if (server < 0) cLog.warn("rogue control response from $isa")
                    else run {
                        val seen = upTime()
                        updateNodes(server, read(decryptAesGcm(this, key, 12, controlBytes), seen, server), seen)
                    }
                }
            } catch (e: Throwable) {
                cLog.warn("exception", e)
            }
        }
    }
}
