package com.evdanex.roadtravel.ui.activities.about

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evdanex.roadtravel.R
import com.evdanex.roadtravel.basiclibrary.network.cache.CacheManager
import com.evdanex.roadtravel.ui.components.titlebar.TitleBar

/**
 * 关于我们页面：应用信息、隐私政策、用户协议、导出日志、清除缓存（显示当前缓存大小）
 */
@Composable
fun AboutUsScreen(
    onNavigateBack: () -> Unit,
    onNavigateToPrivacy: () -> Unit,
    onNavigateToAgreement: () -> Unit,
    onExportLogs: () -> Unit,
    onClearCache: () -> Unit
) {
    val context = LocalContext.current
    // 清除缓存后重新读取大小
    var cacheSize by remember { mutableLongStateOf(CacheManager.getCacheSize(context)) }
    val versionName = remember {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        TitleBar(
            title = "关于我们",
            leftIcon = Icons.AutoMirrored.Filled.ArrowBack,
            onLeftIconClick = onNavigateBack,
            containerColor = Color.Transparent
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 32.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(R.drawable.logo),
                contentDescription = "应用图标",
                modifier = Modifier
                    .size(72.dp)
                    .clip(RoundedCornerShape(16.dp))
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(text = stringResource(R.string.app_name), color = Color(0xFF333333), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            if (versionName.isNotEmpty()) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(text = "版本 $versionName", color = Color(0xFF999999), fontSize = 13.sp)
            }
        }

        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(10.dp))
        ) {
            AboutItem(title = "隐私政策", onClick = onNavigateToPrivacy)
            AboutItem(title = "用户协议", onClick = onNavigateToAgreement)
            AboutItem(title = "导出日志", onClick = onExportLogs)
            AboutItem(
                title = "清除缓存",
                value = CacheManager.formatCacheSize(cacheSize),
                onClick = {
                    onClearCache()
                    cacheSize = CacheManager.getCacheSize(context)
                }
            )
        }
    }
}

/**
 * 菜单行：标题 + 右侧说明 + 箭头
 */
@Composable
private fun AboutItem(title: String, value: String = "", onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = title, color = Color(0xFF333333), fontSize = 15.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (value.isNotEmpty()) Text(text = value, color = Color(0xFF999999), fontSize = 13.sp)
            Box(modifier = Modifier.size(20.dp), contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    tint = Color(0xFFCCCCCC)
                )
            }
        }
    }
}
