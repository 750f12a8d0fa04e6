/*
 * Small helpers for dotted IPv4 text and Int, seconds since this file loaded, short age labels,
 * and Buffer calls that keep the caller's buffer type.
 */
package unnamed

import java.nio.Buffer

fun Int.toIp() = "${ushr(24)}.${ushr(16) and 255}.${ushr(8) and 255}.${this and 255}"
fun String.toIp() = split('.').fold(0) { ip, b -> ip shl 8 or b.toInt() }

/** The unsigned value, 0..65535, where Kotlin's own toUInt() gives a sign-extended UInt. */
fun Short.toUInt() = toInt() and 0xffff

private val start = System.nanoTime()
fun upTime() = (System.nanoTime() - start) / 1e9
fun sleep(seconds: Double) = Thread.sleep((seconds * 1000).toLong())

/**
 * Under 10 seconds keeps one decimal, so 3.14 gives 3.1s; under two hours shows whole minutes, so
 * 150 gives 2m.
 */
fun Double.seen() = when {
    this < 10 -> "${Math.round(this * 10) / 10.0}s"
    this < 120 -> "${toInt()}s"
    this < 7200 -> "${toInt() / 60}m"
    else -> "${toInt() / 3600}h"
}

val Throwable.simpleString get() = "${javaClass.simpleName}: $message"

@Suppress("UNCHECKED_CAST") fun <T : Buffer> T.cl() = clear() as T
@Suppress("UNCHECKED_CAST") fun <T : Buffer> T.fl() = flip() as T
@Suppress("UNCHECKED_CAST") fun <T : Buffer> T.rew() = rewind() as T

inline fun <R : Any> IntArray.mapNotNull(f: (Int) -> R?) = asList().mapNotNull(f)
