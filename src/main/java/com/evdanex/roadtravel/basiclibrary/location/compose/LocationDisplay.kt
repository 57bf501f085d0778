/*
 * Composable widgets that show the device's location state. LocationStatusIndicator maps
 * LocationState.status to a color, icon and label, and animates the color. LocationInfoCard and
 * LocationInfoCompact embed that indicator. They then show LocationData details when the data is
 * non-null and passes isValid(), and otherwise show error or status text. The accuracy and loading
 * indicators stand alone: one sorts a meter value into four bands, and the other renders only
 * while loading. No state is shared, so every widget redraws purely from the parameters passed in.
 */
package com.evdanex.roadtravel.basiclibrary.location.compose

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.Place as OutlinedPlace
import androidx.compose.material.icons.sharp.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evdanex.roadtravel.basiclibrary.location.model.LocationData
import com.evdanex.roadtravel.basiclibrary.location.model.LocationState
import com.evdanex.roadtravel.basiclibrary.location.model.LocationStatus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 位置状态指示器组件
 * 用于显示定位状态的视觉反馈
 *
 * @param state 定位状态
 * @param modifier 修饰符
 * @param showText 是否显示文字描述
 */
@Composable
fun LocationStatusIndicator(
    state: LocationState,
    modifier: Modifier = Modifier,
    showText: Boolean = true
) {
    // Destructures a Triple of color, icon and label per status. The label also serves as the
    // icon's content description. The else branch catches any status not named here and falls back
    // to the outline color with a "unknown status" label.
    val (color, icon, text) = when (state.status) {
        LocationStatus.SUCCESS -> Triple(
            MaterialTheme.colorScheme.primary,
            Icons.Default.LocationOn,
            "定位成功"
        )

        LocationStatus.LOCATING -> Triple(
            MaterialTheme.colorScheme.secondary,
            Icons.Default.Place,
            "定位中..."
        )

        // FAILED and PERMISSION_DENIED share the error color and outlined icon, so only the label
        // tells them apart.
        LocationStatus.FAILED -> Triple(
            MaterialTheme.colorScheme.error,
            Icons.Outlined.OutlinedPlace,
            "定位失败"
        )

        LocationStatus.PERMISSION_DENIED -> Triple(
            MaterialTheme.colorScheme.error,
            Icons.Outlined.OutlinedPlace,
            "权限被拒绝"
        )

        LocationStatus.GPS_DISABLED -> Triple(
            MaterialTheme.colorScheme.tertiary,
            Icons.Outlined.OutlinedPlace,
            "GPS未开启"
        )

        // NETWORK_UNAVAILABLE is the only status that uses the sharp warning icon; GPS_DISABLED
        // shares its tertiary color but keeps the outlined place icon.
        LocationStatus.NETWORK_UNAVAILABLE -> Triple(
            MaterialTheme.colorScheme.tertiary,
            Icons.Sharp.Warning,
            "网络不可用"
        )

        else -> Triple(
            MaterialTheme.colorScheme.outline,
            Icons.Default.LocationOn,
            "未知状态"
        )
    }

    // Fades toward the new target color over 300 ms whenever the status changes, so LOCATING to
    // SUCCESS blends secondary into primary instead of jumping. The icon tint, the label and the
    // 10%-alpha circle background all read this animated value, so they change together.
    val animatedColor by animateColorAsState(
        targetValue = color,
        animationSpec = tween(300),
        label = "location_status_color"
    )

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // 状态指示器圆点
        Box(
            modifier = Modifier
                .size(24.dp)
                .clip(CircleShape)
                .background(animatedColor.copy(alpha = 0.1f)),
            contentAlignment = Alignment.Center
        ) {
            // The status label is passed as the content description, so accessibility services
            // still announce the status when showText is false.
            Icon(
                imageVector = icon,
                contentDescription = text,
                modifier = Modifier.size(16.dp),
                tint = animatedColor
            )
        }

        // LocationInfoCompact passes false here, leaving only the tinted icon in its circle.
        if (showText) {
            Text(
                text = text,
                color = animatedColor,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * 位置信息卡片组件
 * 显示详细的位置信息
 *
 * @param data 位置数据
 * @param state 定位状态
 * @param modifier 修饰符
 * @param onRetry 重试回调
 */
@Composable
fun LocationInfoCard(
    data: LocationData?,
    state: LocationState,
    modifier: Modifier = Modifier,
    onRetry: (() -> Unit)? = null
) {
    // fillMaxWidth is chained after the caller's modifier, so the card always spans the available
    // width on top of whatever the caller supplied.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
        ) {
            // 状态行
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // The indicator is called with its default modifier and always shows its label
                // inside the card.
                LocationStatusIndicator(
                    state = state,
                    showText = true
                )

                // The retry button appears only when a callback was given and the status is
                // exactly FAILED. PERMISSION_DENIED, GPS_DISABLED and NETWORK_UNAVAILABLE never
                // offer it.
                if (onRetry != null && state.status == LocationStatus.FAILED) {
                    IconButton(onClick = onRetry) {
                        Icon(
                            imageVector = Icons.Default.Refresh,
                            contentDescription = "重试",
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                }
            }

            // 位置详情
            if (data != null && data.isValid()) {
                // Details render only when data is non-null and isValid(). A LocationData that
                // fails isValid() falls through to the error branch as if it were absent.
                Spacer(modifier = Modifier.height(12.dp))

                // 主要地址
                Text(
                    text = data.getFullAddress(),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface
                )

                // The full address is followed by coordinate, accuracy and location-type lines,
                // all formatted by LocationUtils or the model.
                Spacer(modifier = Modifier.height(8.dp))

                // 坐标信息
                Text(
                    text = "坐标: ${LocationUtils.formatCoordinate(data.latitude, data.longitude)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                // 精度信息
                Text(
                    text = "精度: ${LocationUtils.formatAccuracy(data.accuracy)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                // 定位方式
                Text(
                    text = "定位方式: ${data.locationType.description}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                // 更新时间
                if (data.timestamp > 0) {
                    // A new formatter is built on each composition of this branch. It uses the
                    // default locale and the device time zone, and shows the time of day only,
                    // without a date.
                    val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                    // Date treats the timestamp as epoch milliseconds, so a value in the afternoon
                    // renders like "14:05:09". A timestamp of 0 or below skips this line entirely.
                    val timeText = timeFormat.format(Date(data.timestamp))
                    Text(
                        text = "更新时间: $timeText",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            } else {
                // 错误信息
                if (state.error != null) {
                    // Reached only without valid data and with a non-null error. If both are
                    // missing, the card shows just the status row.
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = state.error.getUserFriendlyMessage(),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
        }
    }
}

/**
 * 简化的位置信息展示
 *
 * @param data 位置数据
 * @param state 定位状态
 * @param modifier 修饰符
 */
@Composable
fun LocationInfoCompact(
    data: LocationData?,
    state: LocationState,
    modifier: Modifier = Modifier
) {
    // Compact variant: an icon-only status indicator beside one or two lines of text, with no
    // card, retry button or timestamp.
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        LocationStatusIndicator(
            state = state,
            showText = false
        )

        Column {
            // Uses the same validity rule as the card. Valid data shows the short address instead
            // of the full address.
            if (data != null && data.isValid()) {
                Text(
                    text = data.shortAddress,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                    color = MaterialTheme.colorScheme.onSurface
                )
                // Uses the same LocationUtils accuracy formatting as the card, but without the
                // "精度:" prefix.
                Text(
                    text = LocationUtils.formatAccuracy(data.accuracy),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else {
                // Without valid data, the description comes from the state itself instead of from
                // state.error.
                Text(
                    text = state.getStatusDescription(),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/**
 * 定位精度指示器
 * 显示定位精度的视觉指示
 *
 * @param accuracy 精度值（米）
 * @param modifier 修饰符
 */
@Composable
fun LocationAccuracyIndicator(
    accuracy: Float,
    modifier: Modifier = Modifier
) {
    // Bounds are inclusive and checked in order: 10 gives high, 10.5 and 50 give medium, 100 gives
    // low, and 100.1 gives poor. Negative values land in high. NaN fails every comparison and
    // lands in the poor band.
    val (color, label) = when {
        accuracy <= 10f -> Pair(MaterialTheme.colorScheme.primary, "高精度")
        accuracy <= 50f -> Pair(MaterialTheme.colorScheme.secondary, "中等精度")
        accuracy <= 100f -> Pair(MaterialTheme.colorScheme.tertiary, "低精度")
        else -> Pair(MaterialTheme.colorScheme.error, "精度较差")
    }

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // An 8 dp dot in the band color, which is not animated, unlike the status indicator.
        Box(
            modifier = Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(color)
        )
        
        // toInt truncates toward zero, so 12.9 displays as "12m". The label may therefore show a
        // smaller number than the one that decided the band, as with 10.4, which is medium but
        // reads "10m".
        Text(
            text = "$label (${accuracy.toInt()}m)",
            style = MaterialTheme.typography.bodySmall,
            color = color
        )
    }
}

/**
 * 定位加载指示器
 * 显示定位过程中的加载状态
 *
 * @param isLoading 是否正在加载
 * @param modifier 修饰符
 */
@Composable
fun LocationLoadingIndicator(
    isLoading: Boolean,
    modifier: Modifier = Modifier
) {
    // When isLoading is false nothing is emitted, so the caller's modifier and its padding or size
    // take no space either.
    if (isLoading) {
        Row(
            modifier = modifier,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
                color = MaterialTheme.colorScheme.primary
            )
            
            Text(
                text = "正在定位...",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
