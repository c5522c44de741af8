/*
 * Wraps fastjson parsing so callers get a JSONObject or JSONArray, or null when the text fails to
 * parse or parses to a scalar such as 42.
 */
package com.sylatia.openapi.common.utils

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import com.sylatia.openapi.annotations.Utils

@Utils("json")
object JsonUtils {
    /**
     * 解析json文本
     *
     * @return JSONObject或JSONArray, 文本为空或不是json时返回null
     */
    @JvmStatic
    fun parseJson(text: String?): Any? {
        return try {
            JSON.parse(text) as? JSON
        } catch (e: JSONException) {
            null
        }
    }
}
