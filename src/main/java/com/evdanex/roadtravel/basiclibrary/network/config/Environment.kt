/*
 * Defines the backend targets, each with a display label, base URL and debug flag. The companion
 * finds one by case-insensitive name, picks DEVELOPMENT or PRODUCTION from the build type, and
 * lists all of them in declaration order.
 */
package com.evdanex.roadtravel.basiclibrary.network.config

//环境枚举
enum class Environment(
    val displayName: String,
    val baseUrl: String,
    val isDebug: Boolean
) {
    DEVELOPMENT(
        "开发环境",
        "http://192.168.10.21:12345/",
        true
    ),
    STAGING(
        "测试环境", 
        "http://192.168.10.21:12345/",
        true
    ),
    PRE_PRODUCTION(
        "预生产环境",
        "https://api.service.example/",
        false
    ),
    PRODUCTION(
        "生产环境",
        "https://api.service.example/",
        false
    );
    
    companion object {
        fun fromName(name: String): Environment? {
            // Returns null when no constant name matches, so "staging" yields STAGING but "test"
            // yields null.
            return values().find { it.name.equals(name, ignoreCase = true) }
        }
        
        fun getDefault(isDebugBuild: Boolean): Environment {
            return if (isDebugBuild) DEVELOPMENT else PRODUCTION
        }
        
        fun getAllEnvironments(): List<Environment> {
            return values().toList()
        }
    }
}
