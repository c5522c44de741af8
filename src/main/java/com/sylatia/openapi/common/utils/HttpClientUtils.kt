/*
 * Blocking HTTP helpers on Apache HttpClient that return the response body as a UTF-8 string. JSON
 * posts, GET requests with query parameters and multipart uploads each build their request and
 * hand it to execute, which adds the headers, applies the proxy and runs it on a new client.
 * Header and parameter values are sent through toString. The proxy field is global state read on
 * every call, so setting it changes all later requests from every thread.
 */
package com.sylatia.openapi.common.utils

import com.sylatia.openapi.annotations.Utils
import org.apache.http.HttpHost
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.methods.HttpPost
import org.apache.http.client.methods.HttpRequestBase
import org.apache.http.client.utils.URIBuilder
import org.apache.http.entity.ContentType
import org.apache.http.entity.StringEntity
import org.apache.http.entity.mime.MultipartEntityBuilder
import org.apache.http.impl.client.HttpClients
import org.apache.http.util.EntityUtils
import java.io.IOException
import java.io.InputStream
import java.net.URISyntaxException

@Utils("http")
object HttpClientUtils {
    /**
     * 代理, 设置后所有请求都经由它发出
     */
    @JvmField
    var proxy: HttpHost? = null

    @JvmStatic
    @Throws(IOException::class)
    fun httpPostJson(url: String, json: String): String {
        return httpPostJson(url, json, emptyMap())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun httpPostJson(url: String, json: String, headers: Map<String, Any?>): String {
        val post = HttpPost(url)
        post.entity = StringEntity(json, ContentType.APPLICATION_JSON)
        return execute(post, headers)
    }

    @JvmStatic
    @Throws(IOException::class, URISyntaxException::class)
    fun httpGetRequest(url: String, headers: Map<String, Any?>, params: Map<String, Any?>): String {
        val builder = URIBuilder(url)
        // Parameters are appended after any query already in url; URIBuilder encodes the values,
        // so "a b&c" stays one value.
        params.forEach { (key, value) -> builder.addParameter(key, value?.toString()) }
        return execute(HttpGet(builder.build()), headers)
    }

    /*multipart/form-data上传, 每个流一个"file"部分, 有文件名时带上文件名*/
    @JvmStatic
    @Throws(IOException::class)
    fun postData(url: String, inputStreams: Array<InputStream>, fileNames: Array<String>?, headers: Map<String, Any?>): String {
        val builder = MultipartEntityBuilder.create()
        // When fileNames is given it must be at least as long as inputStreams, or get(i) throws
        // ArrayIndexOutOfBoundsException; a null array sends every part without a file name.
        inputStreams.forEachIndexed { i, stream ->
            builder.addBinaryBody("file", stream, ContentType.DEFAULT_BINARY, fileNames?.get(i))
        }
        val post = HttpPost(url)
        post.entity = builder.build()
        return execute(post, headers)
    }

    private fun execute(request: HttpRequestBase, headers: Map<String, Any?>): String {
        headers.forEach { (key, value) -> request.addHeader(key, value?.toString()) }
        // Set on each request, so a proxy set or cleared between calls takes effect at once; null
        // means a direct connection.
        request.config = RequestConfig.custom().setProxy(proxy).build()
        // A new client per call, closed with its response by use, so no connection is pooled
        // between calls; the body is read before closing, and the status code is not checked, so
        // an error reply's body is returned like any other.
        HttpClients.createDefault().use { client ->
            client.execute(request).use { response ->
                return EntityUtils.toString(response.entity, Charsets.UTF_8)
            }
        }
    }
}
