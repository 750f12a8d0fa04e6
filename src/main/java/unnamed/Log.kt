package unnamed

import java.time.LocalTime

/** The program's logger: one line a message on standard output, with its time and level. */
object cLog {
    private val colors = intArrayOf(90, 37, 36, 32, 33, 31, 35)

    fun color(level: Level, s: String) = "\u001b[${colors[level.ordinal]}m$s\u001b[0m"

    @Synchronized
    fun log(level: Level, m: Any?, t: Throwable? = null) {
        println("${LocalTime.now()} ${color(level, level.name)} $m")
        t?.printStackTrace(System.out)
    }

    fun trace(m: Any?) = log(Level.TRACE, m)
    fun info(m: String) = log(Level.INFO, m)
    fun warn(m: String, t: Throwable? = null) = log(Level.WARN, m, t)
}
