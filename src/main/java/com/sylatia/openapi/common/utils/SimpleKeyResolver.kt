/*
 * Wraps a key pair and returns its public and private keys as strings encoded through
 * EncryptUtils.base64. When a key is absent, it returns the encoding of an empty array. readKeys
 * parses both strings before replacing the pair, so a parse failure leaves the old pair in place.
 */
package com.sylatia.openapi.common.utils

import java.security.KeyPair
import java.security.spec.InvalidKeySpecException

internal class SimpleKeyResolver(keyPair: KeyPair) : KeyResolver {

    override var keyPair: KeyPair? = keyPair
        private set

    override fun getPublicKey(): String {
        return EncryptUtils.base64.encodeToString(keyPair?.public?.encoded
                ?: ByteArray(0))
    }

    override fun getPrivateKey(): String {
        return EncryptUtils.base64.encodeToString(keyPair?.private?.encoded
                ?: ByteArray(0))
    }

    @Throws(InvalidKeySpecException::class)
    override fun readKeys(publicKey: String, privateKey: String) {
        this.keyPair = KeyPair(
                EncryptUtils.readPublicKey(publicKey),
                EncryptUtils.readPrivateKey(privateKey)
        )
    }
}
