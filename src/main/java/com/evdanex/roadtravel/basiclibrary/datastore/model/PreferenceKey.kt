/*
 * Pairs a typed DataStore Preferences.Key with its plain-text name, a fallback value and a
 * free-text description, so one object carries everything needed to read or write a setting. The
 * companion factories build the Preferences.Key for each supported type from the same string they
 * store as name. That keeps name and key.name equal and ties the value type T to the key's type.
 * Being a data class, equality and hashing cover all four properties, so two keys with the same
 * name but different defaults or descriptions are not equal.
 */
package com.evdanex.roadtravel.basiclibrary.datastore.model

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey as booleanKey
import androidx.datastore.preferences.core.doublePreferencesKey as doubleKey
import androidx.datastore.preferences.core.floatPreferencesKey as floatKey
import androidx.datastore.preferences.core.intPreferencesKey as intKey
import androidx.datastore.preferences.core.longPreferencesKey as longKey
import androidx.datastore.preferences.core.stringPreferencesKey as stringKey
import androidx.datastore.preferences.core.stringSetPreferencesKey as stringSetKey

/**
 * 首选项键
 *
 * 用于类型安全的DataStore首选项键定义
 */
data class PreferenceKey<T>(
    val key: Preferences.Key<T>,
    val name: String,
    val defaultValue: T,
    val description: String = ""
) {
    /**
     * Each factory passes the caller's string both to the matching androidx key builder and to
     * name; for example int("count", 5) yields a PreferenceKey<Int> whose key is
     * intPreferencesKey("count"), whose name is "count" and whose defaultValue is 5.
     */
    companion object {
        /**
         * 创建字符串首选项键
         */
        fun string(key: String, defaultValue: String = "", description: String = ""): PreferenceKey<String> {
            // Building through the primary constructor directly would allow name to differ from
            // key.name; these factories rule that out by using one string for both.
            return PreferenceKey(
                key = stringKey(key),
                name = key,
                defaultValue = defaultValue,
                description = description
            )
        }

        /**
         * 创建整数首选项键
         */
        fun int(key: String, defaultValue: Int = 0, description: String = ""): PreferenceKey<Int> {
            return PreferenceKey(
                key = intKey(key),
                name = key,
                defaultValue = defaultValue,
                description = description
            )
        }

        /**
         * 创建长整数首选项键
         */
        fun long(key: String, defaultValue: Long = 0L, description: String = ""): PreferenceKey<Long> {
            return PreferenceKey(
                key = longKey(key),
                name = key,
                defaultValue = defaultValue,
                description = description
            )
        }

        /**
         * 创建浮点数首选项键
         */
        fun float(key: String, defaultValue: Float = 0f, description: String = ""): PreferenceKey<Float> {
            return PreferenceKey(
                key = floatKey(key),
                name = key,
                defaultValue = defaultValue,
                description = description
            )
        }

        /**
         * 创建双精度浮点数首选项键
         */
        fun double(key: String, defaultValue: Double = 0.0, description: String = ""): PreferenceKey<Double> {
            return PreferenceKey(
                key = doubleKey(key),
                name = key,
                defaultValue = defaultValue,
                description = description
            )
        }

        /**
         * 创建布尔首选项键
         */
        fun boolean(key: String, defaultValue: Boolean = false, description: String = ""): PreferenceKey<Boolean> {
            return PreferenceKey(
                key = booleanKey(key),
                name = key,
                defaultValue = defaultValue,
                description = description
            )
        }

        /**
         * 创建字符串集合首选项键
         */
        fun stringSet(key: String, defaultValue: Set<String> = emptySet(), description: String = ""): PreferenceKey<Set<String>> {
            // Set<String> here is non-null, so the fallback for a string-set key is an empty set
            // rather than null.
            return PreferenceKey(
                key = stringSetKey(key),
                name = key,
                defaultValue = defaultValue,
                description = description
            )
        }
    }

    /**
     * Replaces the data-class text form and leaves the Preferences.Key out, since name already
     * shows its string; defaultValue uses its own toString, so a set default prints as a bracketed
     * list.
     */
    override fun toString(): String {
        return "PreferenceKey(name='$name', defaultValue=$defaultValue, description='$description')"
    }
}
