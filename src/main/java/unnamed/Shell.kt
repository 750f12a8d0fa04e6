@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package unnamed

import java.io.IOException
import java.nio.channels.FileChannel
import sun.nio.ch.FileChannelImpl
import sun.nio.ch.IOUtil

/** Runs cmd through /bin/sh and logs it with its output; a non-zero exit throws where check is true. */
fun shell(check: Boolean, cmd: String) {
    val p = ProcessBuilder("/bin/sh", "-c", cmd).redirectErrorStream(true).start()
    val out = p.inputStream.reader().readText().trimEnd().let { if (it.isEmpty()) it else "\n$it" }
    val rc = p.waitFor()
    if (rc == 0) cLog.info("$ $cmd$out") else cLog.warn("$ $cmd: exit $rc$out")
    if (check && rc != 0) throw IOException("$cmd: exit $rc")
}

/** Runs f with effective uid 0, going back to the former effective uid after it. */
fun <T> sudo(f: () -> T): T {
    val euid = Native.geteuid()
    if (euid == 0) return f()
    Native.seteuid(0)
    try {
        return f()
    } finally {
        Native.seteuid(euid)
    }
}

/** A read-write channel on this raw descriptor. */
fun Int.open(path: String): FileChannel = FileChannelImpl.open(IOUtil.newFD(this), path, true, true, false, null)
