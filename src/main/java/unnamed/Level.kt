/*
 * Seven log severity levels in declaration order, from DEBUG to FATAL.
 */
package unnamed

enum class Level {
    DEBUG,
    TRACE,
    CONF,
    INFO,
    WARN,
    ERROR,
    FATAL,
}
