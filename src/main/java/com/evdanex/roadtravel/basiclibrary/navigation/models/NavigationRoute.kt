package com.evdanex.roadtravel.basiclibrary.navigation.models

import android.net.Uri
import kotlinx.serialization.Serializable

/**
 * 앱 전체 네비게이션 경로 정의
 * 타입 안전한 네비게이션을 위한 sealed class
 */
@Serializable
sealed class NavigationRoute {

    // 기본 경로
    @Serializable
    data object Main : NavigationRoute()

    /**
     * 커스텀 파라미터 경로
     * 복잡한 파라미터 전달이 필요한 경우 사용
     */
    @Serializable
    abstract class ParameterizedRoute : NavigationRoute() {
        /**
         * The returned string is used as-is as the route string.
         */
        abstract fun buildRoute(): String
    }

    /**
     * 간단한 파라미터 전달을 위한 유틸리티 클래스
     */
    @Serializable
    data class Custom(
        val route: String,
        val params: Map<String, String> = emptyMap()
    ) : ParameterizedRoute() {
        override fun buildRoute(): String {
            return if (params.isEmpty()) {
                route
            } else {
                // Joins entries in the map's iteration order with no encoding, e.g. "detail" with
                // {id=3, tab=info} gives "detail?id=3&tab=info".
                val paramString = params.entries.joinToString("&") { "${it.key}=${it.value}" }
                "$route?$paramString"
            }
        }
    }

    @Serializable
    data object PaymentDemo : NavigationRoute()

    @Serializable
    data class WebView(
        val url: String,
        val title: String? = null
    ) : NavigationRoute()
}

/**
 * 네비게이션 경로를 라우트 문자열로 변환
 */
fun NavigationRoute.toRouteString(): String {
    // Sealed hierarchy keeps this when exhaustive; a null title adds no segment, so "webview/x"
    // versus "webview/x/T".
    return when (this) {
        is NavigationRoute.Main -> "main"
        is NavigationRoute.PaymentDemo -> "payment_demo"
        is NavigationRoute.WebView -> "webview/${Uri.encode(url)}${title?.let { "/$it" } ?: ""}"
        is NavigationRoute.ParameterizedRoute -> this.buildRoute()
    }
}
