/*
 * Generates identifiers and random values from one shared object: UUIDs with dashes removed or
 * swapped for a custom separator, uniform longs in a range, zero-padded numeric strings and
 * alphanumeric nonces. Each nonce character is picked through secureRandom, which reuses the
 * single SecureRandom held by the object. snowFlake forwards to one SnowFlakeManager instance, so
 * all callers share its sequence.
 */
package com.sylatia.openapi.common.utils

import com.google.common.base.Strings
import com.sylatia.openapi.annotations.Utils
import com.sylatia.openapi.common.utils.helper.SnowFlakeManager
import java.security.SecureRandom
import java.util.UUID

@Utils("key")
object KeyGenUtils {
    @JvmStatic
    @JvmOverloads
    fun newUuid(separator: String = ""): String {
        return UUID.randomUUID().toString().replace("-", separator)
    }


    // ========================= random part ====================
    @JvmStatic
    fun random(from: Long, to: Long): Long {
        // Both bounds are inclusive. If from is greater than to, the range is empty and random()
        // throws.
        return (from..to).random()
    }

    @JvmStatic
    fun randomString(from: Long, to: Long, length: Int): String {
        // Pads on the left to at least length characters, e.g. 42 with length 5 gives 00042.
        // Longer values are returned unchanged.
        return Strings.padStart(random(from, to).toString(), length, '0')
    }

    private val secureRandomProvider = SecureRandom()

    @JvmStatic
    fun secureRandom(bound: Int): Int {
        return secureRandomProvider.nextInt(bound)
    }

    @JvmStatic
    fun nonce(len: Int): String {
        val nonceChars = CharArray(len)
        val symbolLength = SYMBOLS.length
        for (i in 0 until len) {
            nonceChars[i] = SYMBOLS[secureRandom(symbolLength)]
        }
        return String(nonceChars)
    }

    /// ========================= ids part ========================
    private val snowFlakeManager = SnowFlakeManager()

    @JvmStatic
    fun snowFlake(): Long {
        return snowFlakeManager.nextId()
    }

    private const val SYMBOLS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
}
