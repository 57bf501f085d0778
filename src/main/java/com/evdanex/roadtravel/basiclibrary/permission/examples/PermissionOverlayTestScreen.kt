/*
 * A test screen for the permission flow: each of four cards builds a PermissionRequest and passes
 * it to PermissionManager from a coroutine, then stores a success-or-failure line. A card below
 * shows that line. Two pieces of remembered state, lastResult and showResult, link the request
 * callbacks to that card. Every request and every dismissal recomposes the screen. The scrolling
 * column and GlobalPermissionOverlay share one Box, so the overlay is laid over the buttons and
 * result card.
 */
package com.evdanex.roadtravel.basiclibrary.permission.examples

import android.Manifest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Camera
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.evdanex.roadtravel.basiclibrary.permission.compose.GlobalPermissionOverlay
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionManager
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionRequest
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionRequestConfig
import kotlinx.coroutines.launch

/**
 * 权限描述覆盖层测试界面
 * 用于验证全屏白底黑字样式
 */
@Composable
fun PermissionOverlayTestScreen() {
    // The LocalContext is read at composition and given once to PermissionManager.getInstance
    // below.
    val context = LocalContext.current
    // The scope is bound to this composition, so a pending permission request is cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // remember keeps one manager reference across recompositions, so getInstance is not called
    // again on every redraw.
    val permissionManager = remember { PermissionManager.getInstance(context) }
    
    // This holds the latest result text and starts as null, so the result card stays hidden until
    // the first request completes.
    var lastResult by remember { mutableStateOf<String?>(null) }
    // This is kept apart from lastResult so that dismissing the card hides it without clearing the
    // text. Each new request sets both values again.
    var showResult by remember { mutableStateOf(false) }
    
    // Box children are stacked in order, so GlobalPermissionOverlay, as the last child, is drawn
    // above the whole scrolling column.
    Box {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "权限描述覆盖层测试",
                style = MaterialTheme.typography.headlineMedium
            )
            
            Text(
                text = "点击下方按钮申请权限，将会看到全屏白底黑字的权限描述覆盖层",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            
            HorizontalDivider()
            
            // 相机权限测试
            PermissionTestCard(
                title = "相机权限",
                description = "测试相机权限申请时的全屏白底覆盖层显示",
                icon = Icons.Default.Camera,
                onClick = {
                    scope.launch {
                        // This is a single camera permission with a rationaleMessage in the
                        // config; the other single-purpose cards follow the same pattern.
                        val request = PermissionRequest(
                            permissions = listOf(Manifest.permission.CAMERA),
                            config = PermissionRequestConfig(
                                rationaleMessage = "需要相机权限来拍摄照片和录制视频，记录您的美好旅行时光。"
                            )
                        )
                        
                        // The call runs inside the launched coroutine, so the lines after it run
                        // only once a result is returned.
                        val result = permissionManager.requestPermissions(request)
                        // Any result whose isSuccess() is false is shown as failure. No
                        // per-permission detail is kept, so one denied permission in a group looks
                        // the same as all of them denied.
                        lastResult = "相机权限申请结果: ${if (result.isSuccess()) "成功" else "失败"}"
                        showResult = true
                    }
                }
            )
            
            // 位置权限测试
            PermissionTestCard(
                title = "位置权限",
                description = "测试位置权限申请时的覆盖层显示",
                icon = Icons.Default.LocationOn,
                onClick = {
                    scope.launch {
                        // Fine and coarse location are requested together in one request. The
                        // single result line reports them as one outcome.
                        val request = PermissionRequest(
                            permissions = listOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            ),
                            config = PermissionRequestConfig(
                                rationaleMessage = "需要位置权限来提供精确的导航和定位服务，帮助您找到最佳路线。"
                            )
                        )
                        
                        val result = permissionManager.requestPermissions(request)
                        lastResult = "位置权限申请结果: ${if (result.isSuccess()) "成功" else "失败"}"
                        showResult = true
                    }
                }
            )
            
            // 存储权限测试
            PermissionTestCard(
                title = "存储权限",
                description = "测试存储权限申请时的覆盖层显示",
                icon = Icons.Default.Storage,
                onClick = {
                    scope.launch {
                        // The read and write storage permissions go in one request with their own
                        // rationaleMessage.
                        val request = PermissionRequest(
                            permissions = listOf(
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            ),
                            config = PermissionRequestConfig(
                                rationaleMessage = "需要存储权限来保存和读取您的照片、视频等文件。"
                            )
                        )
                        
                        val result = permissionManager.requestPermissions(request)
                        lastResult = "存储权限申请结果: ${if (result.isSuccess()) "成功" else "失败"}"
                        showResult = true
                    }
                }
            )
            
            // 批量权限测试
            PermissionTestCard(
                title = "多个权限",
                description = "测试申请多个权限时的覆盖层显示",
                icon = Icons.Default.Camera,
                onClick = {
                    scope.launch {
                        // This card leaves config at its default, unlike the other three, and
                        // mixes camera, audio and fine location in one request.
                        val request = PermissionRequest(
                            permissions = listOf(
                                Manifest.permission.CAMERA,
                                Manifest.permission.RECORD_AUDIO,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            )
                        )
                        
                        val result = permissionManager.requestPermissions(request)
                        lastResult = "多个权限申请结果: ${if (result.isSuccess()) "成功" else "失败"}"
                        showResult = true
                    }
                }
            )
            
            // 显示测试结果
            if (showResult && lastResult != null) {
                // The card appears only while showResult is true and a result text exists. After a
                // request, for example, both are set and the card shows, and after dismissal only
                // showResult turns false.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer
                    )
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = "申请结果",
                            style = MaterialTheme.typography.titleMedium
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // The null check above covers this value, but a delegated var cannot be
                        // smart-cast, so the non-null assertion is written out.
                        Text(
                            text = lastResult!!,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // This only flips showResult. lastResult keeps its text, and the next
                        // request replaces it.
                        Button(
                            onClick = { showResult = false }
                        ) {
                            // The button content is a shared composable lambda that is called with
                            // this button's RowScope as its receiver.
                            ComposableSingletonsPermissionOverlayTestScreenKt.`lambda$_174243014`(this)
                        }
                    }
                }
            }
        }
        
        // 全局权限覆盖层组件
        GlobalPermissionOverlay()
    }
}

/**
 * 权限测试卡片
 */
@Composable
private fun PermissionTestCard(
    title: String,
    description: String,
    icon: ImageVector,
    onClick: () -> Unit
) {
    // This card is shared by all four tests: it shows an icon, title and description and forwards
    // clicks to onClick unchanged.
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // contentDescription is null because the title next to the icon already carries
                // the meaning.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary
                )
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            
            Text(
                text = description,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            
            // The button fills the card width and calls the caller's onClick. The request logic
            // lives entirely in the lambda each card is given.
            Button(
                onClick = onClick,
                modifier = Modifier.fillMaxWidth()
            ) {
                // The label comes from the same kind of shared composable lambda as the dismiss
                // button, called with this button's RowScope.
                ComposableSingletonsPermissionOverlayTestScreenKt.`lambda$1384220411`(this)
            }
        }
    }
}
