/*
 * Collects typed navigation arguments in six private mutable maps, one per value type, and turns
 * them into a NavigationParams. Each put call writes into its map and returns the same builder so
 * calls chain; build can be called more than once.
 */
package com.evdanex.roadtravel.basiclibrary.navigation.models

import kotlinx.serialization.json.JsonElement

class NavigationParamsBuilder {
    private val stringParams = mutableMapOf<String, String>()
    private val intParams = mutableMapOf<String, Int>()
    private val booleanParams = mutableMapOf<String, Boolean>()
    private val longParams = mutableMapOf<String, Long>()
    private val doubleParams = mutableMapOf<String, Double>()
    private val jsonParams = mutableMapOf<String, JsonElement>()

    fun putString(key: String, value: String): NavigationParamsBuilder {
        // Putting an existing key again overwrites the earlier value, while the same key under
        // another type lives in a separate map.
        stringParams[key] = value
        return this
    }

    fun putInt(key: String, value: Int): NavigationParamsBuilder {
        intParams[key] = value
        return this
    }

    fun putBoolean(key: String, value: Boolean): NavigationParamsBuilder {
        booleanParams[key] = value
        return this
    }

    fun putLong(key: String, value: Long): NavigationParamsBuilder {
        longParams[key] = value
        return this
    }

    fun putDouble(key: String, value: Double): NavigationParamsBuilder {
        doubleParams[key] = value
        return this
    }

    fun putJsonElement(key: String, value: JsonElement): NavigationParamsBuilder {
        jsonParams[key] = value
        return this
    }

    fun build(): NavigationParams {
        // toMap copies each map, so puts made after build do not alter an instance already
        // returned.
        return NavigationParams(
            stringParams = stringParams.toMap(),
            intParams = intParams.toMap(),
            booleanParams = booleanParams.toMap(),
            longParams = longParams.toMap(),
            doubleParams = doubleParams.toMap(),
            jsonParams = jsonParams.toMap()
        )
    }
}
