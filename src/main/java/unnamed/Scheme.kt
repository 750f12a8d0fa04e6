/*
 * Pairs a secure flag with an integer n, compared by value.
 */
package unnamed

data class Scheme(val secure: Boolean, val n: Int)
