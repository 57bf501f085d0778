/*
 * Shows a centered loading spinner until a one-time location service setup finishes, then draws a
 * map with the given routes as polylines. MapContainer keeps a remembered flag that turns true
 * whether that setup returns success, returns failure or throws, so the map appears in each of
 * those cases. ShowMapWithPermission then picks the zoom from whether any routes exist and moves
 * the center south before handing it to PolylineAMapView.
 */
package com.evdanex.roadtravel.ui.activities.plan.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.map.compose.PolylineAMapView
import com.evdanex.roadtravel.ui.activities.plan.models.Route

/**
 * 地图容器组件
 *
 * @param modifier 布局修饰符
 * @param latitude 纬度
 * @param longitude 经度
 * @param routes 路线数据
 * @param mapOffsetRatio 地图纬度偏移比例
 */
@Composable
fun MapContainer(
    modifier: Modifier = Modifier,
    latitude: Double,
    longitude: Double,
    routes: List<Route> = emptyList(),
    mapOffsetRatio: Float = 0.20f
) {
    val context = LocalContext.current
    // Held with remember, so it survives recomposition; while it is false only the spinner is
    // drawn.
    var isMapInitialized by remember { mutableStateOf(false) }
    
    // 初始化LocationManager后再显示地图
    LaunchedEffect(Unit) {
        // Keyed on Unit, this effect runs once each time the composable enters composition, so
        // later changes to latitude, longitude or routes do not repeat the setup.
        try {
            LogManager.d("MapContainer", "开始初始化LocationManager")
            val result = com.evdanex.roadtravel.basiclibrary.location.service.LocationManager.getInstance(context).initialize()
            // The setup returns a Result; a failure is only logged and does not keep the map
            // hidden.
            if (result.isSuccess) {
                isMapInitialized = true
                LogManager.d("MapContainer", "LocationManager初始化成功，地图可以显示")
            } else {
                LogManager.e("MapContainer", "LocationManager初始化失败: ${result.exceptionOrNull()}")
                // 即使初始化失败，也尝试显示地图
                isMapInitialized = true
            }
        } catch (e: Exception) {
            LogManager.e("MapContainer", "LocationManager初始化异常", e)
            // 异常情况下也尝试显示地图
            isMapInitialized = true
        }
    }
    // 未初始化时显示加载指示器
    if (!isMapInitialized) {
        Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            androidx.compose.material3.CircularProgressIndicator(
                color = androidx.compose.ui.graphics.Color(0xFF1890FF)
            )
        }
    } else {
        // 显示地图和路线
        ShowMapWithPermission(latitude, longitude, routes, mapOffsetRatio, modifier)
    }
}

/**
 * 显示地图和路线
 *
 * @param latitude 纬度
 * @param longitude 经度
 * @param routes 路线数据
 * @param mapOffsetRatio 地图纬度偏移比例
 * @param modifier 布局修饰符
 */
@Composable
private fun ShowMapWithPermission(
    latitude: Double,
    longitude: Double,
    routes: List<Route>,
    mapOffsetRatio: Float,
    modifier: Modifier = Modifier
) {
    // 根据是否有路线来选择缩放级别
    // 有路线时使用缩放级别10，无路线时使用缩放级别13
    val zoom = if (routes.isNotEmpty()) 10f else 13f
    
    // 根据缩放级别计算纬度偏移量
    val adjustedLatitude = if (zoom <= 10f) {
        // 有路线时（zoom=10）偏移系数为0.1
        latitude - (mapOffsetRatio * 0.1)
    } else {
        // 无路线时（zoom=13）偏移系数为0.05
        latitude - (mapOffsetRatio * 0.05)
    }

    // The map gets the shifted latitude, not the raw one: with the default ratio 0.20 and routes
    // present, 30.0 becomes 30.0 - 0.02 = 29.98, and with no routes it becomes 29.99.
    PolylineAMapView(
        modifier = modifier,
        latitude = adjustedLatitude,
        longitude = longitude,
        zoom = zoom,
        polylines = routes,
    )
    
    // 打印调试信息，记录地图显示相关的关键参数
    LaunchedEffect(latitude, longitude, routes.size, mapOffsetRatio) {
        // The effect is keyed on routes.size rather than the list, so replacing the routes with a
        // list of equal length logs nothing new.
        val routeStatus = if (routes.isNotEmpty()) "带路线" else "无路线"
        LogManager.d(
            "MapContainer",
            "地图初始化: 原始坐标($latitude, $longitude) -> 调整后($adjustedLatitude, $longitude), " +
                    "状态: $routeStatus, 路线数: ${routes.size}, 偏移比例: $mapOffsetRatio"
        )
    }
}
