/*
 * Declares a read-only trace entry and open flag for implementers.
 */
package unnamed

interface Resource {
    val pf: SimpleTraceEntry
    val isOpen: Boolean
}
