/*
 * Immutable holder for a response's code, status text, header lines and body.
 */
package unnamed

import java.nio.ByteBuffer

data class HttpResponse(val code: Int, val status: String, val headers: Collection<String>, val body: ByteBuffer) {
}
