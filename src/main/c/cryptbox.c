/* JNI library "cryptbox" for com.telnelor.box.CryptBox: a stream cipher from libsodium
 * (XChaCha20, 24-byte nonce) under the key held here, so the output is len bytes. As in
 * CryptUtils, lengths are not checked. */
#include <jni.h>
#include <sodium.h>

static const unsigned char key[crypto_stream_xchacha20_KEYBYTES] = {
    0x6c, 0x6f, 0x72, 0x64, 0x61, 0x6c, 0x69, 0x6f, 0x2e, 0x6e, 0x65, 0x74, 0x77, 0x6f, 0x72, 0x6b,
    0x74, 0x65, 0x6c, 0x6e, 0x65, 0x6c, 0x6f, 0x72, 0x2e, 0x62, 0x6f, 0x78, 0x2e, 0x6b, 0x65, 0x79};

static void xor_stream(JNIEnv *env, jbyteArray nonce, jbyteArray in, jint len, jbyteArray out) {
    jbyte *n = (*env)->GetByteArrayElements(env, nonce, NULL);
    jbyte *i = (*env)->GetByteArrayElements(env, in, NULL);
    jbyte *o = (*env)->GetByteArrayElements(env, out, NULL);
    crypto_stream_xchacha20_xor((unsigned char *) o, (const unsigned char *) i, (unsigned long long) len,
                                (const unsigned char *) n, key);
    (*env)->ReleaseByteArrayElements(env, out, o, 0);
    (*env)->ReleaseByteArrayElements(env, in, i, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, nonce, n, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_telnelor_box_CryptBox_encrypt(JNIEnv *env, jobject self, jbyteArray nonce,
                                                              jbyteArray plaintext, jint len, jbyteArray ciphertext) {
    xor_stream(env, nonce, plaintext, len, ciphertext);
}

JNIEXPORT void JNICALL Java_com_telnelor_box_CryptBox_decrypt(JNIEnv *env, jobject self, jbyteArray nonce,
                                                              jbyteArray ciphertext, jint len, jbyteArray plaintext) {
    xor_stream(env, nonce, ciphertext, len, plaintext);
}
