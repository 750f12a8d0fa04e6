/*
 * An IOException that carries the RouteKey of the flow it concerns.
 */
package unnamed

import java.io.IOException

class RouteException(val k: RouteKey, msg: String) : IOException(msg) {
}
