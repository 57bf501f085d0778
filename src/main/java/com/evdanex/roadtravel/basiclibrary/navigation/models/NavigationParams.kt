/*
 * Carries navigation arguments as six typed maps keyed by string, one per value type, all empty by
 * default, and kotlinx serialization makes the whole set encodable. builder() hands out a
 * NavigationParamsBuilder whose build() produces an instance, and values are read back through the
 * getter matching the type they were stored under.
 */
package com.evdanex.roadtravel.basiclibrary.navigation.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class NavigationParams(
    val stringParams: Map<String, String> = emptyMap(),
    val intParams: Map<String, Int> = emptyMap(),
    val booleanParams: Map<String, Boolean> = emptyMap(),
    val longParams: Map<String, Long> = emptyMap(),
    val doubleParams: Map<String, Double> = emptyMap(),
    val jsonParams: Map<String, JsonElement> = emptyMap()
) {
    companion object {
        fun builder(): NavigationParamsBuilder = NavigationParamsBuilder()

        fun empty(): NavigationParams = NavigationParams()
    }

    // 参数获取的便捷方法
    fun getString(key: String, defaultValue: String = ""): String {
        // A missing key yields the default, so getString("id") with no "id" entry returns "".
        return stringParams[key] ?: defaultValue
    }

    fun getInt(key: String, defaultValue: Int = 0): Int {
        return intParams[key] ?: defaultValue
    }

    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return booleanParams[key] ?: defaultValue
    }

    fun getLong(key: String, defaultValue: Long = 0L): Long {
        return longParams[key] ?: defaultValue
    }

    fun getDouble(key: String, defaultValue: Double = 0.0): Double {
        return doubleParams[key] ?: defaultValue
    }

    /**
     * Unlike the other getters this takes no default and returns null when the key is absent.
     */
    fun getJsonElement(key: String): JsonElement? {
        return jsonParams[key]
    }

    // 判断参数是否存在
    fun hasParam(key: String): Boolean {
        // Keys are checked across every map, so a key stored only as a string makes this true even
        // though getInt on it falls back to 0.
        return stringParams.containsKey(key) ||
                intParams.containsKey(key) ||
                booleanParams.containsKey(key) ||
                longParams.containsKey(key) ||
                doubleParams.containsKey(key) ||
                jsonParams.containsKey(key)
    }
}
