package com.evdanex.roadtravel.ui.activities.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.navigation.NavBackStackEntry
import com.evdanex.roadtravel.ui.fragments.profile.ProfileScreen
import com.evdanex.roadtravel.ui.theme.LoginTextGray

/**
 * 主页面中复用的 Composable 内容
 */
object ComposableSingletonsMainActivityKt {

    // “我的”页面
    internal val `lambda$856708440`: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        ProfileScreen()
    }

    // 居中的空白占位
    internal val `lambda$-2094102442`: @Composable () -> Unit = {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
        }
    }

    // 同意按钮文字
    internal val `lambda$-109719924`: @Composable RowScope.() -> Unit = {
        Text(
            text = "同意并继续",
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }

    // 不同意按钮文字
    internal val `lambda$-581261029`: @Composable RowScope.() -> Unit = {
        Text(
            text = "不同意",
            color = LoginTextGray,
            fontSize = 14.sp
        )
    }

    // 协议弹窗标题
    internal val `lambda$-1314339168`: @Composable () -> Unit = {
        Text(
            text = "服务协议和隐私政策",
            modifier = Modifier.fillMaxWidth(),
            color = Color.Black,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}
