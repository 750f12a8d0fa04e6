package unnamed

import com.sun.jna.LastErrorException
import com.sun.jna.NativeLibrary
import com.sun.jna.Structure

/** The C calls that set up a tun device, bound to the running process like Linux. */
object Native {
    @Throws(LastErrorException::class)
    external fun ioctl(fd: Int, request: Long, arg: Structure): Int

    @Throws(LastErrorException::class)
    external fun socket(domain: Int, type: Int, protocol: Int): Int

    @Throws(LastErrorException::class)
    external fun connect(fd: Int, addr: Structure, len: Int): Int

    external fun close(fd: Int): Int

    external fun geteuid(): Int

    @Throws(LastErrorException::class)
    external fun seteuid(uid: Int): Int

    init {
        com.sun.jna.Native.register(NativeLibrary.getProcess())
    }
}

/** Linux's struct ifreq for TUNSETIFF: a tun device (IFF_TUN) that hands over bare packets (IFF_NO_PI). */
@Structure.FieldOrder("ifr_name", "ifr_flags", "ifr_pad")
class ifreq(name: String) : Structure() {
    @JvmField var ifr_name = name.toByteArray().copyOf(16)
    @JvmField var ifr_flags: Short = 0x1001
    @JvmField var ifr_pad = ByteArray(22)
}

/** macOS's struct ctl_info; CTLIOCGINFO fills in ctl_id. */
@Structure.FieldOrder("ctl_id", "ctl_name")
class ctl_info : Structure() {
    @JvmField var ctl_id = 0
    @JvmField var ctl_name = "com.apple.net.utun_control".toByteArray().copyOf(96)
}

/** macOS's struct sockaddr_ctl: AF_SYSTEM, AF_SYS_CONTROL. */
@Structure.FieldOrder("sc_len", "sc_family", "ss_sysaddr", "sc_id", "sc_unit", "sc_reserved")
class sockaddr_ctl(ctlId: Int, unit: Int) : Structure() {
    @JvmField var sc_len: Byte = 0
    @JvmField var sc_family: Byte = 32
    @JvmField var ss_sysaddr: Short = 2
    @JvmField var sc_id = ctlId
    @JvmField var sc_unit = unit
    @JvmField var sc_reserved = IntArray(5)

    init {
        sc_len = size().toByte()
    }
}
