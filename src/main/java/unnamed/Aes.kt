package unnamed

import java.nio.ByteBuffer
import java.security.Key
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

/** The leading bytes of control traffic; data starts with its route's node address instead. */
val controlBytes = ByteArray(4)

private fun cipher(mode: Int, key: Key, spec: GCMParameterSpec, aad: ByteArray) =
    Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, key, spec); updateAAD(aad) }

/** Seals m's remaining bytes into a new buffer, ready to read: aad, nonce, then ciphertext with its tag. */
fun encryptAesGcm(m: ByteBuffer, key: Key, nonce: ByteArray, aad: ByteArray): ByteBuffer {
    val c = cipher(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce), aad)
    val out = ByteBuffer.allocate(aad.size + nonce.size + c.getOutputSize(m.remaining())).put(aad).put(nonce)
    c.doFinal(m, out)
    return out.fl()
}

@JvmName("encryptAesGcmExt")
fun ByteBuffer.encryptAesGcm(key: Key, nonce: ByteArray, aad: ByteArray) = encryptAesGcm(this, key, nonce, aad)

/**
 * Opens the nonce and ciphertext from b's position to its limit. The plaintext is written over
 * the start of b's array and returned on it at position 0, the rest of the array spare.
 */
fun decryptAesGcm(b: ByteBuffer, key: Key, nonceSize: Int, aad: ByteArray): ByteBuffer {
    val a = b.array()
    val p = b.arrayOffset() + b.position()
    val c = cipher(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, a, p, nonceSize), aad)
    return ByteBuffer.wrap(a).limit(c.doFinal(a, p + nonceSize, b.remaining() - nonceSize, a, 0))
}

@JvmName("decryptAesGcmExt")
fun ByteBuffer.decryptAesGcm(key: Key, nonceSize: Int, aad: ByteArray) = decryptAesGcm(this, key, nonceSize, aad)
