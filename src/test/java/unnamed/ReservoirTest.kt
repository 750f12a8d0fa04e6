/*
 * Offers 25 values to a Reservoir of 10, then checks that drain returns 10 of them, resets the
 * count and keeps the reservoir working.
 */
package unnamed

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ReservoirTest {
    @Test
    fun keepsAtMostSizeAndCountsEveryOffer() {
        val r = Reservoir<Int>(10)
        repeat(25) { r += it }
        assertEquals(25, r.i)
        val kept = r.drain()
        assertEquals(10, kept.size)
        assertTrue(kept.all { it in 0 until 25 })
        assertEquals(0, r.i)
        r += 99
        assertEquals(listOf(99), r.drain())
    }
}
