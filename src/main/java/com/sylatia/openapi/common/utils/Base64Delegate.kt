/*
 * Declares encoding and decoding between byte arrays and strings or bytes, with two decode
 * overloads.
 */
package com.sylatia.openapi.common.utils

interface Base64Delegate {
    fun encodeAsString(bytes: ByteArray): String
    fun decode(src: String): ByteArray
    fun encodeToString(bytes: ByteArray): String
    fun decode(bytes: ByteArray): ByteArray
}
