/*
 * Encryption helpers built on the JDK: one shared Base64 codec, RSA key reading and generation,
 * DES encryption, and AES encryption and decryption, all taking or returning Base64 text. Each
 * keyed method turns its String key into UTF-8 bytes, so the key's byte length, not its character
 * count, decides whether the cipher accepts it. Both symmetric ciphers use ECB mode with PKCS5
 * padding and no IV, so a ciphertext can be decrypted with the key alone.
 */
package com.sylatia.openapi.common.utils

import com.sylatia.openapi.annotations.Utils
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.SecretKeySpec

@Utils("encrypt")
object EncryptUtils {
    /**
     * 基于java.util.Base64, 解码时忽略换行等非Base64字符
     */
    @JvmField
    val base64: Base64Delegate = object : Base64Delegate {
        // Encoding uses the basic encoder and never inserts line breaks, while decoding uses the
        // MIME decoder, so wrapped text decodes but output is always one line; encodeToString only
        // forwards here.
        override fun encodeAsString(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
        override fun encodeToString(bytes: ByteArray): String = encodeAsString(bytes)
        override fun decode(src: String): ByteArray = Base64.getMimeDecoder().decode(src)
        override fun decode(bytes: ByteArray): ByteArray = Base64.getMimeDecoder().decode(bytes)
    }

    // ================================= RSA part =================================
    /*读取X.509格式的Base64公钥*/
    @JvmStatic
    @Throws(InvalidKeySpecException::class)
    fun readPublicKey(publicKey: String): PublicKey {
        // The decoded bytes must be a DER X.509 SubjectPublicKeyInfo or InvalidKeySpecException is
        // thrown; stray non-Base64 characters are skipped by the MIME decoder rather than
        // rejected.
        return KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(base64.decode(publicKey)))
    }

    /*读取PKCS#8格式的Base64私钥*/
    @JvmStatic
    @Throws(InvalidKeySpecException::class)
    fun readPrivateKey(privateKey: String): PrivateKey {
        // Same path as readPublicKey, with PKCS#8 bytes giving a private key.
        return KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(base64.decode(privateKey)))
    }

    @JvmStatic
    fun generateRSAKeyPair(): KeyResolver {
        val generator = KeyPairGenerator.getInstance("RSA")
        // Each call makes a fresh 2048-bit pair and wraps it in a SimpleKeyResolver.
        generator.initialize(2048)
        return SimpleKeyResolver(generator.generateKeyPair())
    }

    // ================================= DES part =================================
    /*DES/ECB/PKCS5Padding加密, 返回Base64密文*/
    @JvmStatic
    @Throws(GeneralSecurityException::class)
    fun desEncryptToString(content: String, key: String): String {
        // DESKeySpec reads only the first 8 bytes of the UTF-8 key and throws InvalidKeyException
        // if there are fewer, so "12345678" and "12345678xyz" give the same key.
        val secretKey = SecretKeyFactory.getInstance("DES").generateSecret(DESKeySpec(key.toByteArray(Charsets.UTF_8)))
        val cipher = Cipher.getInstance("DES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)
        return base64.encodeToString(cipher.doFinal(content.toByteArray(Charsets.UTF_8)))
    }

    // ================================= AES part =================================
    /*AES/ECB/PKCS5Padding加密, key为16、24或32字节, 返回Base64密文*/
    @JvmStatic
    @Throws(GeneralSecurityException::class)
    fun aesEncryptToString(content: String, key: String): String {
        return base64.encodeToString(aes(Cipher.ENCRYPT_MODE, key).doFinal(content.toByteArray(Charsets.UTF_8)))
    }

    @JvmStatic
    @Throws(GeneralSecurityException::class)
    fun aesDecryptToString(cipherText: String, key: String): String {
        // Reverse of aesEncryptToString: Base64 decode, decrypt, then UTF-8 decode; a cut
        // ciphertext whose length is not a multiple of 16 raises IllegalBlockSizeException.
        return String(aes(Cipher.DECRYPT_MODE, key).doFinal(base64.decode(cipherText)), Charsets.UTF_8)
    }

    private fun aes(mode: Int, key: String): Cipher {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        // SecretKeySpec takes any length, but Cipher.init throws InvalidKeyException unless the
        // UTF-8 key is 16, 24 or 32 bytes: 16 ASCII characters give AES-128, while 16 Chinese
        // characters give 48 bytes and fail.
        cipher.init(mode, SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES"))
        return cipher
    }
}
