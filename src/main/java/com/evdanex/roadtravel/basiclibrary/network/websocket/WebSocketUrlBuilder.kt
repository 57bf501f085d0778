/*
 * Collects query parameters in insertion order and appends them, form-encoded, to a fixed base
 * URL; a repeated key keeps only its last value.
 */
package com.evdanex.roadtravel.basiclibrary.network.websocket

import java.net.URLEncoder

/**
 * WebSocket URL构建器
 * 构建WebSocket连接URL
 */
class WebSocketUrlBuilder(private val baseUrl: String) {
    
    private val queryParams = mutableMapOf<String, String>()
    
    /**
     * 添加查询参数
     */
    fun addParam(key: String, value: String): WebSocketUrlBuilder {
        queryParams[key] = value
        return this
    }
    
    /**
     * 添加多个查询参数
     */
    fun addParams(params: Map<String, String>): WebSocketUrlBuilder {
        queryParams.putAll(params)
        return this
    }
    
    /**
     * 构建完整URL
     */
    fun build(): String {
        if (queryParams.isEmpty()) {
            return baseUrl
        }
        
        // A base that already ends in ?a=1 gets &b=x+y from addParam("b", "x y"), because
        // URLEncoder writes spaces as plus signs.
        val separator = if (baseUrl.contains("?")) "&" else "?"
        val queryString = queryParams.entries.joinToString("&") { (key, value) ->
            "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
        }
        
        return "$baseUrl$separator$queryString"
    }
}
