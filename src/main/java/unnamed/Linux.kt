/*
 * Binds the external functions prctl and getpt to symbols of the running process through JNA
 * direct mapping. Registration happens once, when the object is first initialized, and native
 * failures surface as LastErrorException.
 */
package unnamed

import com.sun.jna.LastErrorException
import com.sun.jna.NativeLibrary

object Linux {
    @Throws(LastErrorException::class)
    external fun prctl(option: Int, arg2: Long, arg3: Long, arg4: Long, arg5: Long): Unit

    init {
        com.sun.jna.Native.register(NativeLibrary.getProcess())
    }

    const val PR_SET_NAME = 15
    const val PR_SET_MM = 35
    const val PR_SET_MM_ARG_END = 9L

    @Throws(LastErrorException::class)
    external fun getpt(): Int
}
