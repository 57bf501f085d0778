/*
 * Renders an AMap MapView inside Compose and draws one coloured polyline per Route. A single
 * remembered MapView is created with onCreate at once. A DisposableEffect forwards the host's
 * resume and pause to it, and destroys it when the effect leaves. The update block clears the map,
 * redraws every route and moves the camera on each recomposition that reaches it.
 */
package com.evdanex.roadtravel.basiclibrary.map.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.PolylineOptions
import com.evdanex.roadtravel.ui.activities.plan.models.Route

/**
 * 每天路线的颜色，按 Route.day 循环取用
 */
private val ROUTE_COLORS = intArrayOf(
    0xFF1890FF.toInt(),
    0xFF52C41A.toInt(),
    0xFFFA8C16.toInt(),
    0xFFEB2F96.toInt(),
    0xFF722ED1.toInt(),
    0xFF13C2C2.toInt(),
    0xFFF5222D.toInt()
)

/**
 * 高德地图路线视图
 *
 * 相机移到 (latitude, longitude, zoom)，每条路线画一条折线。
 * 服务端给出的路线点为 [经度, 纬度]。
 *
 * @param modifier 布局修饰符
 * @param latitude 中心纬度
 * @param longitude 中心经度
 * @param zoom 缩放级别
 * @param polylines 路线数据
 */
@Composable
fun PolylineAMapView(
    modifier: Modifier = Modifier,
    latitude: Double,
    longitude: Double,
    zoom: Float,
    polylines: List<Route> = emptyList()
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Line width is 4 dp turned into pixels, e.g. 12 px at density 3.
    val lineWidth = with(LocalDensity.current) { 4f * density }
    // remember has no key, so this view and its single onCreate call survive recompositions; only
    // onDispose destroys it.
    val mapView = remember { MapView(context).apply { onCreate(null) } }

    // 地图随宿主生命周期恢复/暂停，离开组合时销毁
    DisposableEffect(lifecycle, mapView) {
        // Only resume and pause are forwarded. Creation and destruction are handled by the
        // remember block and by onDispose.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                else -> {}
            }
        }
        // A lifecycle that is already resumed replays its events to a new observer, so the map is
        // resumed even when added late.
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // The observer is removed before destroy, so no later pause or resume reaches a
            // destroyed view.
            mapView.onDestroy()
        }
    }

    // factory returns the remembered view. update clears the map first, so redrawing on each pass
    // replaces the old lines instead of stacking them.
    AndroidView(
        factory = { mapView },
        modifier = modifier,
        update = { view ->
            val map = view.map
            map.clear()
            polylines.forEach { route ->
                // Gson 可能给出 null 的 polyline
                val points = (route.polyline as List<List<Double>>?).orEmpty()
                    .filter { it.size >= 2 }
                    .map { LatLng(it[1], it[0]) }
                // Points arrive as [lng, lat], hence LatLng(it[1], it[0]), and entries with fewer
                // than two numbers are dropped. A line needs two points. Colour uses mod, so day 9
                // picks index 2 and day -1 picks index 6.
                if (points.size >= 2) {
                    map.addPolyline(
                        PolylineOptions()
                            .addAll(points)
                            .width(lineWidth)
                            .color(ROUTE_COLORS[route.day.mod(ROUTE_COLORS.size)])
                    )
                }
            }
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), zoom))
        }
    )
}
