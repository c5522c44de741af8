/*
 * Holds a key pair, exposes its keys as strings and replaces them by parsing strings.
 */
package com.sylatia.openapi.common.utils

import java.security.KeyPair
import java.security.spec.InvalidKeySpecException

interface KeyResolver {
    fun getPublicKey(): String
    fun getPrivateKey(): String
    val keyPair: KeyPair?

    @Throws(InvalidKeySpecException::class)
    fun readKeys(publicKey: String, privateKey: String)
}
