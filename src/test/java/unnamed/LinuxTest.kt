/*
 * Sets the calling thread's name with prctl, reads it back from /proc, and checks that an unknown
 * option throws LastErrorException.
 */
package unnamed

import com.sun.jna.LastErrorException
import com.sun.jna.Memory
import com.sun.jna.Pointer
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LinuxTest {
    @Test
    fun prctlRenamesTheThreadAndThrowsOnUnknownOption() {
        // PR_SET_NAME takes a pointer to a name of at most 16 bytes with its terminator.
        val name = Memory(16).apply { setString(0, "switch-test") }
        Linux.prctl(Linux.PR_SET_NAME, Pointer.nativeValue(name), 0, 0, 0)
        assertEquals("switch-test", File("/proc/thread-self/comm").readText().trim())
        assertThrows<LastErrorException> { Linux.prctl(-1, 0, 0, 0, 0) }
    }
}
