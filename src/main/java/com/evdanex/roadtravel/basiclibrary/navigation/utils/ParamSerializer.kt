/*
 * Moves navigation parameters between NavigationParams and Android Intent extras or Bundles, and
 * between string maps and URL query strings. Primitive values (String, Int, Boolean, Long, Double)
 * travel as individual typed entries. All jsonParams go together as one JSON string under the
 * reserved key SERIALIZED_DATA_KEY, which the extract methods decode back into JsonElement
 * entries. The Intent and Bundle paths follow the same steps, so a value written by one direction
 * is read back by its mirror. Failures are logged and become null, empty or partial results
 * instead of exceptions.
 */
package com.evdanex.roadtravel.basiclibrary.navigation.utils

import android.content.Intent
import android.os.Bundle
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.navigation.models.NavigationParams
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.serializer
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * 参数序列化工具
 * 提供类型安全的参数序列化和反序列化功能
 *
 * 主要功能：
 * - 使用kotlinx.serialization进行序列化
 * - 支持复杂对象的序列化和反序列化
 * - 支持NavigationParams与Intent、Bundle之间的转换
 * - 支持URL参数编码和解码
 */
object ParamSerializer {

    const val TAG = "ParamSerializer %s"

    /**
     * JSON序列化实例
     * 配置为忽略未知字段、宽松解析，并序列化默认值
     */
    val json = Json {
        // Keys in the JSON that have no matching property are skipped instead of failing decoding.
        ignoreUnknownKeys = true
        // Accepts relaxed JSON input, such as unquoted string values, when decoding.
        isLenient = true
        // Properties equal to their default values are still written, so the decoder sees every
        // field.
        encodeDefaults = true
    }

    /**
     * 将对象序列化为JSON字符串
     *
     * @param data 要序列化的对象
     * @return JSON字符串，序列化失败时返回null
     */
    inline fun <reified T> serializeToJson(data: T): String? {
        return try {
            // Because T is reified, the serializer for the full generic type is found at runtime.
            // For example, Map<String, JsonElement> gets a map serializer. A type with no
            // serializer throws here and ends in the catch below.
            val serializer = json.serializersModule.serializer<T>()
            json.encodeToString(serializer, data)
        } catch (e: Exception) {
            // Lookup and encoding errors both end here, and the caller only sees null.
            LogManager.e(TAG, "序列化失败: ${T::class.simpleName}", e)
            null
        }
    }

    /**
     * 从JSON字符串反序列化为对象
     *
     * @param jsonString JSON字符串
     * @return 反序列化后的对象，失败时返回null
     */
    inline fun <reified T> deserializeFromJson(jsonString: String): T? {
        return try {
            val serializer = json.serializersModule.serializer<T>()
            // Malformed JSON or a shape that does not match T throws here and becomes null.
            json.decodeFromString(serializer, jsonString)
        } catch (e: Exception) {
            LogManager.e(TAG, "反序列化失败: ${T::class.simpleName}", e)
            null
        }
    }

    /**
     * 将NavigationParams添加到Intent
     * 原生类型参数直接放入Intent，复杂对象序列化为JSON
     *
     * @param intent Intent对象
     * @param params 导航参数
     */
    fun addParamsToIntent(intent: Intent, params: NavigationParams) {
        try {
            // 添加字符串类型参数
            params.stringParams.forEach { (key, value) ->
                intent.putExtra(key, value)
            }

            // 添加整数类型参数
            params.intParams.forEach { (key, value) ->
                intent.putExtra(key, value)
            }

            // 添加布尔类型参数
            params.booleanParams.forEach { (key, value) ->
                intent.putExtra(key, value)
            }

            // 添加长整型参数
            params.longParams.forEach { (key, value) ->
                intent.putExtra(key, value)
            }

            // 添加双精度浮点类型参数
            params.doubleParams.forEach { (key, value) ->
                intent.putExtra(key, value)
            }

            // 添加复杂对象参数（序列化为JSON）
            if (params.jsonParams.isNotEmpty()) {
                // The whole jsonParams collection becomes one JSON object string, so its entries
                // can only be read back together.
                val jsonData = serializeToJson(params.jsonParams)
                // If serialization fails, the complex entries are dropped and the primitive extras
                // already put on the intent stay.
                if (jsonData != null) {
                    // This is written after the primitive extras, so it replaces any string param
                    // the caller named nav_serialized_data.
                    intent.putExtra(SERIALIZED_DATA_KEY, jsonData)
                }
            }

            // The count includes jsonParams entries even when their serialization failed and they
            // were not written.
            LogManager.d(TAG, "参数已添加到Intent，共${params.getTotalParamsCount()}个")
        } catch (e: Exception) {
            LogManager.e(TAG, "添加参数到Intent失败", e)
        }
    }

    /**
     * 从Intent中提取NavigationParams
     *
     * @param intent Intent对象
     * @return 导航参数对象
     */
    fun extractParamsFromIntent(intent: Intent): NavigationParams {
        return try {
            val builder = NavigationParams.builder()

            // 提取原生类型参数
            val extras = intent.extras ?: return NavigationParams.empty()
            for (key in extras.keySet()) {
                when {
                    // This key is checked first so the serialized blob is never taken in as an
                    // ordinary String param.
                    key == SERIALIZED_DATA_KEY -> {
                        // 处理序列化的复杂对象数据
                        val jsonData = extras.getString(key)
                        if (jsonData != null) {
                            // Each entry is decoded as a JsonElement, so no target type is needed
                            // here. Undecodable data yields null and adds nothing.
                            val jsonMap = deserializeFromJson<Map<String, JsonElement>>(jsonData)
                            jsonMap?.forEach { (k, v) ->
                                builder.putJsonElement(k, v)
                            }
                        }
                    }
                    // Dispatch follows the value's runtime type. Other types, such as Float, Short
                    // or arrays, match no branch and are skipped.
                    extras.get(key) is String -> builder.putString(key, extras.getString(key) ?: "")
                    extras.get(key) is Int -> builder.putInt(key, extras.getInt(key))
                    extras.get(key) is Boolean -> builder.putBoolean(key, extras.getBoolean(key))
                    extras.get(key) is Long -> builder.putLong(key, extras.getLong(key))
                    extras.get(key) is Double -> builder.putDouble(key, extras.getDouble(key))
                }
            }

            val params = builder.build()
            LogManager.d(TAG, "从Intent提取参数，共${params.getTotalParamsCount()}个")
            params
        } catch (e: Exception) {
            // Entries collected before the failure are discarded, and empty params are returned.
            LogManager.e(TAG, "从Intent提取参数失败", e)
            NavigationParams.empty()
        }
    }

    /**
     * 将NavigationParams转换为Bundle
     *
     * @param params 导航参数
     * @return Bundle对象
     */
    fun paramsToBundle(params: NavigationParams): Bundle {
        // The bundle is created outside the try, so on failure the caller still gets the entries
        // put before the exception.
        val bundle = Bundle()

        try {
            // 添加原生类型参数
            params.stringParams.forEach { (key, value) ->
                bundle.putString(key, value)
            }

            params.intParams.forEach { (key, value) ->
                bundle.putInt(key, value)
            }

            params.booleanParams.forEach { (key, value) ->
                bundle.putBoolean(key, value)
            }

            params.longParams.forEach { (key, value) ->
                bundle.putLong(key, value)
            }

            params.doubleParams.forEach { (key, value) ->
                bundle.putDouble(key, value)
            }

            // 添加复杂对象参数（序列化为JSON）
            if (params.jsonParams.isNotEmpty()) {
                // Same single-blob encoding as the Intent path, so bundleToParams can decode it
                // the same way.
                val jsonData = serializeToJson(params.jsonParams)
                if (jsonData != null) {
                    bundle.putString(SERIALIZED_DATA_KEY, jsonData)
                }
            }

            LogManager.d(TAG, "NavigationParams转换为Bundle完成")
        } catch (e: Exception) {
            LogManager.e(TAG, "NavigationParams转换为Bundle失败", e)
        }

        return bundle
    }

    /**
     * 将Bundle转换为NavigationParams
     *
     * @param bundle Bundle对象
     * @return 导航参数对象
     */
    fun bundleToParams(bundle: Bundle): NavigationParams {
        return try {
            val builder = NavigationParams.builder()

            // 提取原生类型参数
            for (key in bundle.keySet()) {
                when {
                    // Mirrors extractParamsFromIntent, so paramsToBundle followed by
                    // bundleToParams restores the same typed maps.
                    key == SERIALIZED_DATA_KEY -> {
                        // 处理序列化的复杂对象数据
                        val jsonData = bundle.getString(key)
                        if (jsonData != null) {
                            val jsonMap = deserializeFromJson<Map<String, JsonElement>>(jsonData)
                            jsonMap?.forEach { (k, v) ->
                                builder.putJsonElement(k, v)
                            }
                        }
                    }
                    // Entries of types other than the five primitives are skipped silently.
                    bundle.get(key) is String -> builder.putString(key, bundle.getString(key) ?: "")
                    bundle.get(key) is Int -> builder.putInt(key, bundle.getInt(key))
                    bundle.get(key) is Boolean -> builder.putBoolean(key, bundle.getBoolean(key))
                    bundle.get(key) is Long -> builder.putLong(key, bundle.getLong(key))
                    bundle.get(key) is Double -> builder.putDouble(key, bundle.getDouble(key))
                }
            }

            val params = builder.build()
            LogManager.d(TAG, "从Bundle提取参数完成")
            params
        } catch (e: Exception) {
            LogManager.e(TAG, "从Bundle提取参数失败", e)
            NavigationParams.empty()
        }
    }

    /**
     * 编码URL参数
     *
     * @param params 参数映射
     * @return 编码后的URL参数字符串
     */
    fun encodeUrlParams(params: Map<String, String>): String {
        // Form encoding turns spaces into '+' and escapes separators, e.g. {"a b":"x&y"} gives
        // "a+b=x%26y". Pairs follow the map's iteration order, and an empty map gives "".
        return try {
            params.entries.joinToString("&") { (key, value) ->
                "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
            }
        } catch (e: Exception) {
            LogManager.e(TAG, "URL参数编码失败", e)
            ""
        }
    }

    /**
     * 解码URL参数
     *
     * @param queryString URL参数字符串
     * @return 解码后的参数映射
     */
    fun decodeUrlParams(queryString: String): Map<String, String> {
        return try {
            // An empty query string gives an empty map without splitting.
            if (queryString.isEmpty()) return emptyMap()

            // Pieces without '=' are dropped. For example, "flag&k=" gives only k to "". Duplicate
            // keys keep the last value in toMap, so "a=1&a=2" gives a to "2".
            queryString.split("&").mapNotNull { param ->
                val parts = param.split("=", limit = 2)
                // Because of limit = 2, only the first '=' splits, so "a=b=c" gives a to "b=c".
                if (parts.size == 2) {
                    // A malformed escape such as "%zz" throws, and the whole result becomes an
                    // empty map.
                    URLDecoder.decode(parts[0], "UTF-8") to
                    URLDecoder.decode(parts[1], "UTF-8")
                } else null
            }.toMap()
        } catch (e: Exception) {
            LogManager.e(TAG, "URL参数解码失败", e)
            emptyMap()
        }
    }

    // 常量定义
    private const val SERIALIZED_DATA_KEY = "nav_serialized_data"
}
