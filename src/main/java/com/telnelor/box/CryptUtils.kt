/*
 * An instance wrapper that passes its arguments unchanged to CryptBox.encrypt; it has no decrypt
 * counterpart.
 */
package com.telnelor.box

class CryptUtils {
    fun box_encrypt(nonce: ByteArray, plaintext: ByteArray, len: Int, ciphertext: ByteArray) {
        CryptBox.encrypt(nonce, plaintext, len, ciphertext)
    }
}
