/*
 * Draws the profile page from five ProfileViewModel state flows and two local dialog flags, and
 * sends order, menu, renewal, logout and deactivation taps to the ViewModel. isLoggedIn drives
 * most of the layout: the user card's text and tap target change with it, and the membership card
 * and the logout and deactivation buttons appear only while it is true. When the page sits
 * directly in MainActivity, it also collects the ViewModel's UI and navigation events itself. On
 * every resume it runs restoreProfileLoginState. The two account actions call the ViewModel only
 * after the user confirms them in a dialog.
 */
package com.evdanex.roadtravel.ui.fragments.profile

import android.app.Activity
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.evdanex.roadtravel.R
import com.evdanex.roadtravel.basiclibrary.auth.wechat.WeChatUserManager
import com.evdanex.roadtravel.basiclibrary.image.components.CircleAvatarImage
import com.evdanex.roadtravel.basiclibrary.mvvm.state.NavigationEvent
import com.evdanex.roadtravel.basiclibrary.navigation.core.NavigationConstants
import com.evdanex.roadtravel.basiclibrary.navigation.core.navigateTo
import com.evdanex.roadtravel.ui.activities.main.MainActivity

import kotlinx.coroutines.launch

/**
 * 功能菜单：标题与 ProfileViewModel.handleMenuClick 的分支一致
 */
private val profileMenuItems = listOf(
    MenuItem(R.drawable.itinerary_collection, "行程收藏"),
    MenuItem(R.drawable.wish_list, "心愿清单"),
    MenuItem(R.drawable.my_activity, "我的活动"),
    MenuItem(R.drawable.invite_code, "邀请码"),
    MenuItem(R.drawable.common_information, "常用信息"),
    MenuItem(R.drawable.ic_feedback, "意见反馈"),
    MenuItem(R.drawable.logo, "关于我们")
)

/**
 * 个人中心页面
 * 用户卡片、会员与积分、订单入口、功能菜单、退出登录与注销账户
 */
@Composable
fun ProfileScreen(viewModel: ProfileViewModel = hiltViewModel()) {
    // Used three ways: as the MainActivity check for event handling, as the Activity that login
    // navigation starts from, and as a parameter of the clipboard copy.
    val context = LocalContext.current
    val clipboard = LocalClipboard.current
    // This scope is tied to the composition, so a clipboard copy or a login restore started here
    // is cancelled when ProfileScreen leaves the composition.
    val scope = rememberCoroutineScope()

    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so values
    // that arrive in the background show on return.
    val userInfo by viewModel.userInfo.collectAsStateWithLifecycle()
    val serverUserInfo by viewModel.serverUserInfo.collectAsStateWithLifecycle()
    val isLoggedIn by viewModel.isLoggedIn.collectAsStateWithLifecycle()
    val membershipInfo by viewModel.membershipInfo.collectAsStateWithLifecycle()
    val orderCounts by viewModel.orderCounts.collectAsStateWithLifecycle()

    // remember keeps these flags across recompositions only; unlike rememberSaveable, it does not
    // restore them if the activity is recreated, so an open dialog closes then.
    var showLogoutDialog by remember { mutableStateOf(false) }
    var showDeactivateDialog by remember { mutableStateOf(false) }

    // 在MainActivity中承载时由本页面处理事件；在ProfileFragment中由Fragment的observeEvents处理
    LaunchedEffect(viewModel) {
        // The effect is keyed on viewModel, so it restarts only if a different ViewModel instance
        // is passed in. In any other host, it does nothing.
        if (context is MainActivity) {
            // This collect runs in a child coroutine because the navigationEvents collect below
            // suspends for as long as the effect lives. Without the launch, only one of the two
            // flows would ever be collected.
            launch { viewModel.uiEvents.collect(ProfileScreenUiEventCollector(context)) }
            viewModel.navigationEvents.collect { event ->
                val navigationEvent = event.getContentIfNotHandled()
                // Only ToActivity events are acted on. A null result, or any other NavigationEvent
                // subtype, is dropped here.
                if (navigationEvent is NavigationEvent.ToActivity) {
                    // The target is resolved by name at runtime, so className must be a fully
                    // qualified class name present in the app.
                    context.navigateTo(Class.forName(navigationEvent.className))
                }
            }
        }
    }

    // 页面恢复时（含从登录页返回）恢复登录状态并刷新服务端数据
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // The block of LifecycleEventEffect is not a suspend function, so the restore is launched
        // in scope. Each resume starts a new coroutine, and earlier ones are not cancelled.
        scope.launch { restoreProfileLoginState(WeChatUserManager.getInstance(), viewModel) }
    }

    // Empty when serverUserInfo or its id is null. For example, id 1024 gives "1024", while a
    // missing id hides the ID row below.
    val userId = serverUserInfo?.id?.toString().orEmpty()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // 用户卡片
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = !isLoggedIn) {
                    (context as? Activity)?.navigateTo(NavigationConstants.ActivityClasses.LOGIN)
                }
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // When logged in, a blank server avatar counts as missing and falls back to userInfo's
            // avatar. When logged out, the URL is null, so the placeholder shows.
            CircleAvatarImage(
                url = if (isLoggedIn) serverUserInfo?.avatar?.ifBlank { null } ?: userInfo?.avatar else null,
                contentDescription = "头像",
                size = 64.dp,
                placeholder = painterResource(R.drawable.avatar_placholder),
                error = painterResource(R.drawable.avatar_placholder)
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column {
                Text(
                    text = if (isLoggedIn) {
                        // Each blank nickname counts as missing. For example, a server nickname of
                        // "  " and a userInfo nickname of "Tom" show "Tom"; if both are blank, the
                        // fixed default shows.
                        serverUserInfo?.nickname?.ifBlank { null } ?: userInfo?.nickname?.ifBlank { null } ?: "微信用户"
                    } else "点击登录",
                    color = Color(0xFF1A1A1F),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(4.dp))
                // Logged in with no known id shows nothing under the name. Logged out shows the
                // login prompt instead.
                if (isLoggedIn && userId.isNotEmpty()) {
                    Row(
                        modifier = Modifier.clickable {
                            // The copy runs inside scope rather than directly in the click
                            // handler.
                            scope.launch { copyUserIdToClipboard(userId, clipboard, context) }
                        },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(text = "ID: $userId", color = Color.Gray, fontSize = 13.sp)
                        Spacer(modifier = Modifier.width(4.dp))
                        ComposableSingletonsProfileFragment.copyIconLambda()
                    }
                } else if (!isLoggedIn) {
                    Text(text = "登录后享受更多服务", color = Color.Gray, fontSize = 13.sp)
                }
            }
        }

        // 会员与积分
        if (isLoggedIn) {
            // The delegated state is read once into a local val, so both texts use one snapshot
            // and null checks work on a stable value.
            val membership = membershipInfo
            ProfileCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        painter = painterResource(R.drawable.package_icon),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = membership?.type ?: "暂无套餐",
                            color = Color(0xFF1A1A1F),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium
                        )
                        Text(
                            text = "有效期：${membership?.expiryDate ?: "无有效期"}",
                            color = Color.Gray,
                            fontSize = 12.sp
                        )
                    }
                    TextButton(onClick = { viewModel.renewMembership() }) {
                        Text(text = "续费", color = Color(0xFF1890FF), fontSize = 14.sp)
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        painter = painterResource(R.drawable.points),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(text = "积分", color = Color(0xFF1A1A1F), fontSize = 14.sp)
                    Spacer(modifier = Modifier.weight(1f))
                    Text(
                        text = "${membership?.points ?: 0}",
                        color = Color(0xFFFF8F1F),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // 订单入口
        ProfileCard {
            Text(
                text = "我的订单",
                color = Color(0xFF1A1A1F),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(modifier = Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceAround
            ) {
                // Each entry's shown label and the string passed to handleOrderClick are separate
                // literals, so they must be changed together.
                OrderEntry(R.drawable.all_orders, "全部订单", orderCounts.totalOrders) { viewModel.handleOrderClick("全部订单") }
                OrderEntry(R.drawable.need_pay, "待付款", orderCounts.pendingPayment) { viewModel.handleOrderClick("待付款") }
                OrderEntry(R.drawable.need_go, "待出行", orderCounts.pendingTravel) { viewModel.handleOrderClick("待出行") }
                OrderEntry(R.drawable.after_sales, "售后", orderCounts.afterSales) { viewModel.handleOrderClick("售后") }
            }
        }

        // 功能菜单
        ProfileCard {
            // Rows follow the order of profileMenuItems. A tap passes the MenuItem object itself,
            // not an index.
            profileMenuItems.forEach { menuItem ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { viewModel.handleMenuClick(menuItem) }
                        .padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painter = painterResource(menuItem.iconRes),
                        contentDescription = null,
                        modifier = Modifier.size(22.dp)
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    Text(
                        text = menuItem.title,
                        modifier = Modifier.weight(1f),
                        color = Color(0xFF1A1A1F),
                        fontSize = 15.sp
                    )
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = null,
                        tint = Color(0xFFBBBBBB)
                    )
                }
            }
        }

        // 退出登录与注销账户
        if (isLoggedIn) {
            // The button only opens the confirmation dialog. viewModel.logout() runs from the
            // dialog's confirm button.
            Button(
                onClick = { showLogoutDialog = true },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White,
                    contentColor = Color(0xFFFF4444)
                ),
                content = ComposableSingletonsProfileFragment.logoutButtonLabel
            )
            TextButton(
                onClick = { showDeactivateDialog = true },
                modifier = Modifier.align(Alignment.CenterHorizontally),
                content = ComposableSingletonsProfileFragment.deactivateButtonLabel
            )
        }
    }

    // The dialogs sit outside the scrolling Column. Confirming clears the flag before calling the
    // ViewModel, and a tap outside the dialog or the back key also closes it, through
    // onDismissRequest.
    if (showLogoutDialog) {
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showLogoutDialog = false
                        viewModel.logout()
                    },
                    content = ComposableSingletonsProfileFragment.confirmLogoutLabel
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showLogoutDialog = false },
                    content = ComposableSingletonsProfileFragment.cancelLabel
                )
            },
            title = ComposableSingletonsProfileFragment.logoutTitle,
            text = ComposableSingletonsProfileFragment.logoutMessage,
            containerColor = Color.White
        )
    }

    // logoff() runs only from this confirm button, which is tinted red to match the trigger
    // button's warning color.
    if (showDeactivateDialog) {
        AlertDialog(
            onDismissRequest = { showDeactivateDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeactivateDialog = false
                        viewModel.logoff()
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = Color(0xFFFF4444)),
                    content = ComposableSingletonsProfileFragment.confirmDeactivateLabel
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showDeactivateDialog = false },
                    content = ComposableSingletonsProfileFragment.cancelDeactivateLabel
                )
            },
            title = ComposableSingletonsProfileFragment.deactivateTitle,
            text = ComposableSingletonsProfileFragment.deactivateContent,
            containerColor = Color.White
        )
    }
}

/**
 * 白色圆角卡片容器
 */
@Composable
private fun ProfileCard(content: @Composable () -> Unit) {
    // background comes before padding, so the white rounded shape covers the 16dp inset and the
    // content sits inside it. In the reverse order, the white would cover only the content area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(12.dp))
            .padding(16.dp)
    ) {
        content()
    }
}

/**
 * 订单入口：图标、数量角标、名称
 */
@Composable
private fun OrderEntry(iconRes: Int, title: String, count: Int, onClick: () -> Unit) {
    // clickable comes before padding, so the 4dp border around the entry also takes taps.
    Column(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The Box stacks the badge over the icon. The icon's 4dp padding leaves room for the badge
        // at the top-right corner.
        Box {
            Image(
                painter = painterResource(iconRes),
                contentDescription = title,
                modifier = Modifier
                    .padding(4.dp)
                    .size(28.dp)
            )
            // Zero or negative counts hide the badge. For example, 7 shows "7", and 150 shows
            // "99+", so the badge stays narrow.
            if (count > 0) {
                // The red circle is drawn before the horizontal padding, so it spans the text plus
                // 4dp on each side.
                Text(
                    text = if (count > 99) "99+" else "$count",
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .background(Color(0xFFFF4444), CircleShape)
                        .padding(horizontal = 4.dp),
                    color = Color.White,
                    fontSize = 10.sp
                )
            }
        }
        Spacer(modifier = Modifier.height(4.dp))
        Text(text = title, color = Color(0xFF333333), fontSize = 12.sp)
    }
}
