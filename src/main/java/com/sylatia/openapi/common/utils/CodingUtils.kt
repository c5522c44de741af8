/*
 * Static helpers, callable from Java through @JvmStatic, for null-or-empty checks, trimming null
 * to an empty string, and assertions that throw IllegalArgumentException via require with a
 * message naming the parameter.
 */
package com.sylatia.openapi.common.utils

import com.sylatia.openapi.annotations.Utils

@Utils("coding")
object CodingUtils {
    @JvmStatic
    fun isNullOrEmpty(value: String?): Boolean {
        return value.isNullOrEmpty()
    }

    @JvmStatic
    fun trimToEmpty(value: String?): String {
        return value?.trim() ?: ""
    }

    @JvmStatic
    fun assertStringNotNullOrEmpty(value: String?, name: String) {
        // Text of only spaces passes, as nothing is trimmed.
        require(!value.isNullOrEmpty()) { "参数${name}不能为空" }
    }

    @JvmStatic
    fun assertParameterNotNull(value: Any?, name: String) {
        require(value != null) { "参数${name}不能为null" }
    }
}
