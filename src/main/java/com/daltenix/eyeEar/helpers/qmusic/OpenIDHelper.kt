package com.daltenix.eyeEar.helpers.qmusic

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

/**
 * Proves the caller to QQ Music: signs "nonce:scheme" with the app's RSA private key (PKCS#8,
 * Base64) registered with QQ Music.
 */
class OpenIDHelper(private val privateKey: String) {

    /** The Base64 signature, or null when the key can't be read. */
    fun getEncryptString(nonce: String, scheme: String): String? = runCatching {
        val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(privateKey)))
        val signature = Signature.getInstance("SHA256withRSA").apply {
            initSign(key)
            update("$nonce:$scheme".toByteArray())
        }
        Base64.getEncoder().encodeToString(signature.sign())
    }.getOrNull()
}
