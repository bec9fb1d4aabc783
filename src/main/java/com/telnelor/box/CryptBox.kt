/*
 * Loads the native cryptbox library once, when the object is first accessed, and exposes its
 * encrypt and decrypt functions, which take a nonce, input, length and output buffer.
 */
package com.telnelor.box

object CryptBox {

    init {
        System.loadLibrary("cryptbox")
    }

    external fun encrypt(nonce: ByteArray?, plaintext: ByteArray?, len: Int, ciphertext: ByteArray)

    external fun decrypt(nonce: ByteArray?, ciphertext: ByteArray?, len: Int, plaintext: ByteArray)
}
