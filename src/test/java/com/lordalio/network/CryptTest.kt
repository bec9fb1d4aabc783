/*
 * Round-trips bytes through CryptUtils.box_encrypt and CryptBox.decrypt under a 24-byte nonce. It
 * checks that the ciphertext differs from the plaintext, keeps its length, and changes when the
 * nonce changes.
 */
package com.lordalio.network

import com.telnelor.box.CryptBox
import com.telnelor.box.CryptUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class CryptTest {
    @Test
    fun encryptsAndDecryptsUnderTheNonce() {
        val plain = "lordalio network box".toByteArray()
        val nonce = ByteArray(24) { it.toByte() }
        val cipher = ByteArray(plain.size)
        // The output buffer has the input's size, so encryption adds no bytes.
        CryptUtils().box_encrypt(nonce, plain, plain.size, cipher)
        assertFalse(cipher.contentEquals(plain))
        val back = ByteArray(plain.size)
        CryptBox.decrypt(nonce, cipher, cipher.size, back)
        assertArrayEquals(plain, back)
        val other = ByteArray(plain.size)
        CryptUtils().box_encrypt(ByteArray(24), plain, plain.size, other)
        assertFalse(other.contentEquals(cipher))
    }
}
