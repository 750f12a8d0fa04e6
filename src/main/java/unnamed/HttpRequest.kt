/*
 * Immutable request value holding the method, target URI, header strings, an optional body and the
 * number x.
 */
package unnamed

import java.net.URI
import java.nio.ByteBuffer

data class HttpRequest(val method: String,
                       val uri: URI,
                       val headers: Collection<String>,
                       val body: ByteBuffer?,
                       val x: Double) {
    /**
     * Chooses the method from the body: null gives GET, and any buffer, even an empty one, gives
     * POST.
     */
    constructor(uri: URI, headers: Collection<String>, body: ByteBuffer?, x: Double)
            : this(if (body == null) "GET" else "POST", uri, headers, body, x)
}
