/*
 * Signs and verifies maps and lists with SHA1WithRSA, taking keys as strings decoded through
 * EncryptUtils.base64. Object maps first have their values turned into strings. Every map is then
 * joined as key=value pairs sorted by key and separated by &, and that text is signed or verified.
 * Lists are serialized to JSON with sorted fields and paired with a timestamp before entering the
 * same path. Signing failures throw, while verification failures return false.
 */
package com.sylatia.openapi.common.utils

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.serializer.SerializerFeature
import com.sylatia.openapi.annotations.Utils
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

@Utils("sign")
object SignUtils {
    /**
     * Null becomes the text "null" and primitives and strings use toString. Any other value type
     * is dropped, so it never reaches the signed text; e.g. {a=1, b=null, c=[1]} gives {a=1,
     * b=null}.
     */
    private fun objectMapToStringMap(origin: Map<String, Any?>): Map<String, String> {
        return origin
            .mapValues {
                when (val value = it.value) {
                    null -> "null"
                    is Boolean, is String, is Byte, is Char, is Short, is Int, is Long, is Float, is Double -> value.toString()
                    else -> null
                }
            }
            .filterValues { it != null }
            .mapValues { it.value!! }
    }

    /**
     * 把Map构造成a=b&c=d形式的字符串
     * 由于Java Map对象无序的特性,这里先用TreeMap进行排序
     * 这里假定Map的values不会有null
     *
     * @return 构造好的字符串
     */
    private fun createLinkString(params: Map<String, String>): String {
        // Returns early because trimming the trailing & below would set a negative length on an
        // empty builder.
        if (params.isEmpty()) {
            return ""
        }
        // e.g. {b=2, a=1} yields a=1&b=2.
        val sorted = params.toSortedMap()
        // 拼接时，不包括最后一个&字符
        return with(StringBuilder()) {
            sorted.forEach { (key, value) ->
                append(key).append('=').append(value).append('&')
            }
            setLength(length - 1)
            toString()
        }
    }

    // ================================= sign part =================================
    @JvmStatic
    @Synchronized
    fun sign(content: String, privateKey: String): String {
        // @Synchronized locks on the SignUtils object, so concurrent sign calls run one at a time.
        var res = ""
        try {
            // The private key string must decode to PKCS#8 bytes. The content is signed as its
            // UTF-8 bytes.
            val priPKCS8 = PKCS8EncodedKeySpec(EncryptUtils.base64.decode(privateKey))
            val keyf = KeyFactory.getInstance("RSA")
            val priKey = keyf.generatePrivate(priPKCS8)
            val signature = Signature.getInstance("SHA1WithRSA")
            signature.initSign(priKey)
            signature.update(content.toByteArray())
            // Any GeneralSecurityException above is rethrown wrapped in a RuntimeException, so the
            // empty initial value of res is never returned.
            res = EncryptUtils.base64.encodeToString(signature.sign())
        } catch (e: GeneralSecurityException) {
            e.printStackTrace()
            throw RuntimeException("签名失败", e)
        }

        return res
    }

    @JvmStatic
    fun signStringMap(map: Map<String, String>, privateKey: String): String {
        val content = createLinkString(map)
        return sign(content, privateKey)
    }

    @JvmStatic
    fun signObjectMap(map: Map<String, Any>, privateKey: String): String {
        return signStringMap(objectMapToStringMap(map), privateKey)
    }

    @JvmStatic
    fun signList(timestamp: Long, list: List<Any?>, privateKey: String): String {
        // The signed text is list_data=<JSON>&timestamp=<value>, because list_data sorts before
        // timestamp. verifyList must build the same map.
        return signObjectMap(mapOf(
                "timestamp" to timestamp,
                "list_data" to JSON.toJSONString(list, SerializerFeature.MapSortField, SerializerFeature.SortField)
        ), privateKey)
    }


    /*非对称算法验证签名RSA*/
    @JvmStatic
    fun verify(content: String, sign: String, publicKey: String): Boolean {
        // Every "_zq" in the signature is turned back into "+" before decoding. The public key
        // string must decode to X.509 bytes.
        val finalSign = sign.replace("_zq".toRegex(), "+")
        var res = false
        try {
            val keyFactory = KeyFactory.getInstance("RSA")
            val encodedKey = EncryptUtils.base64.decode(publicKey)
            val pubKey = keyFactory.generatePublic(X509EncodedKeySpec(encodedKey))
            val signature = Signature.getInstance("SHA1WithRSA")
            signature.initVerify(pubKey)
            signature.update(content.toByteArray())
            res = signature.verify(EncryptUtils.base64.decode(finalSign))
        } catch (e: GeneralSecurityException) {
            // Key, algorithm or signature errors are only logged, and the method returns false.
            e.printStackTrace()
        }
        return res

    }

    @JvmStatic
    fun verifyStringMap(map: Map<String, String>, sign: String, publicKey: String): Boolean {
        return verify(createLinkString(map), sign, publicKey)
    }

    @JvmStatic
    fun verifyStringMap(map: MutableMap<String, String>, publicKey: String): Boolean {
        // Arguments are evaluated left to right. sign_val is read first, and a missing value
        // throws. It is then removed from the caller's map before the call, so the joined text
        // excludes it.
        return verifyStringMap(map, map["sign_val"]
                ?: throw RuntimeException("签名值为空('sign_val'字段)"), publicKey.also {
            map.remove("sign_val")
        })
    }

    @JvmStatic
    fun verifyObjectMap(map: Map<String, Any?>, publicKey: String): Boolean {
        // The conversion produces a fresh mutable copy, so removing sign_val does not change the
        // caller's map.
        return verifyStringMap(objectMapToStringMap(map).toMutableMap(), publicKey)
    }

    @JvmStatic
    fun verifyObjectMap(map: Map<String, Any?>, sign: String, publicKey: String): Boolean {
        return verifyStringMap(objectMapToStringMap(map), sign, publicKey)
    }

    @JvmStatic
    fun verifyList(timestamp: Long, list: List<Any?>, sign: String, publicKey: String): Boolean {
        // This map must match the one built in signList exactly, or the rebuilt text differs and
        // verification returns false.
        val signMap = mutableMapOf(
                "timestamp" to timestamp,
                "list_data" to JSON.toJSONString(list, SerializerFeature.MapSortField, SerializerFeature.SortField)
        )
        return verifyObjectMap(signMap, sign, publicKey)
    }

    /*生成密钥*/
    @JvmStatic
    fun generateKeyPair(): KeyResolver {
        return EncryptUtils.generateRSAKeyPair()
    }
}
