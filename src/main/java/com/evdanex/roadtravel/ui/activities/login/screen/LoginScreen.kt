/*
 * Renders the login page, turns user input into LoginViewModel calls and reports outcomes to the
 * host through onLoginSuccess and onShowToast. Results come back by three routes: the view model's
 * loginState flow, its errorMessage flow and the WeChatLoginStateManager event stream. Each
 * handled result is reset or cleared on the view model so it is acted on once. Phone-code,
 * password and WeChat logins are gated on the agreed flag: without it, the request is parked in
 * pendingAction and a confirmation dialog opens, and confirming sets agreed and replays the parked
 * request. Sending codes and registering are not gated.
 */
package com.evdanex.roadtravel.ui.activities.login.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.evdanex.roadtravel.R
import com.evdanex.roadtravel.basiclibrary.auth.wechat.WeChatLoginStateEvent
import com.evdanex.roadtravel.basiclibrary.auth.wechat.WeChatLoginStateManager
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.base.EdgeToEdgeContent
import com.evdanex.roadtravel.basiclibrary.mvvm.state.UiState
import com.evdanex.roadtravel.ui.activities.login.LoginActivity
import com.evdanex.roadtravel.ui.activities.login.LoginResult
import com.evdanex.roadtravel.ui.activities.login.LoginViewModel
import com.evdanex.roadtravel.ui.activities.login.components.LoginForm
import com.evdanex.roadtravel.ui.theme.LoginTextGray

import kotlinx.coroutines.flow.collectLatest

/**
 * 登录屏幕
 */
@Composable
fun LoginScreen(
    activity: LoginActivity? = null,
    model: LoginViewModel? = null,
    onLoginSuccess: (needPhone: Boolean) -> Unit = {},
    onShowToast: (String) -> Unit = {}
) {
    // 在Composable上显式获取Context
    val context = LocalContext.current

    // A view model passed in by the caller takes precedence; otherwise the Compose viewModel()
    // helper supplies one scoped to the current ViewModelStoreOwner, so recomposition keeps the
    // same instance.
    val viewModel: LoginViewModel = model ?: viewModel<LoginViewModel>()

    // 初始化ViewModel
    LaunchedEffect(Unit) {
        // Keyed on Unit, so initialize runs once each time this composable enters composition, not
        // on every recomposition; recreating the screen can run it again on a retained view model.
        viewModel.initialize(context)
    }

    // 收集状态
    val loginState by viewModel.loginState.collectAsState()
    // Read in both WeChat branches below; its value at the moment of the tap or of the dialog
    // confirmation decides between loginWithWeChat and the install prompt.
    val isWeChatInstalled by viewModel.isWeChatInstalled.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()

    // 协议勾选与确认弹窗状态
    var agreed by remember { mutableStateOf(false) }
    // Set to true only by a gated login action while agreed is false; every dialog button and an
    // outside dismissal set it back to false.
    var showDialog by remember { mutableStateOf(false) }
    // 记录待执行的登录操作，用户确认后继续
    var pendingAction by remember { mutableStateOf<PendingLoginAction?>(null) }

    // 统一处理登录结果
    LaunchedEffect(loginState) {
        // This effect restarts only when loginState changes to an unequal value. A handled Success
        // or Error is reset to the initial state, so it is not handled again when the screen is
        // recreated.
        when (val state = loginState) {
            is UiState.Success -> {
                // Both result types show a toast before calling onLoginSuccess, and the Boolean
                // tells the host whether phone binding is still required.
                when (val data = state.data) {
                    is LoginResult.WeChatSuccess -> {
                        // The explicit == true comparison sends false, and null if the type allows
                        // it, to the else branch, which completes the login without binding.
                        if (data.needPhone == true) {
                            // 微信登录成功，需要绑定手机号
                            LogManager.d("微信登录成功，需要绑定手机号")
                            onShowToast("微信登录成功，欢迎 ${data.userInfo.nickname}，您需要绑定手机号")
                            onLoginSuccess(true) // 跳转到手机号绑定
                        } else {
                            // 微信登录成功，直接完成登录
                            onShowToast("微信登录成功，欢迎 ${data.userInfo.nickname}")
                            onLoginSuccess(false) // 登录完成，不需要绑定手机号
                        }
                    }

                    is LoginResult.OtherSuccess -> {
                        if (data.needPhone) {
                            // 非微信登录成功，需要绑定手机号
                            LogManager.d("登录成功，需要绑定手机号")
                            onShowToast("登录成功，欢迎 ${data.username}")
                            onLoginSuccess(true) // 跳转到手机号绑定
                        } else {
                            // 非微信登录成功，直接完成登录
                            onShowToast("登录成功，欢迎 ${data.username}")
                            onLoginSuccess(false) // 登录完成，不需要绑定手机号
                        }
                    }
                }
                // Resetting after the callbacks also means a later Success carrying equal data is
                // a change of key for this effect, not an equal value that would leave it idle.
                viewModel.resetLoginState()
            }

            is UiState.Error -> {
                // 登录失败，显示错误信息
                onShowToast(state.message)
                // The same reset for failures lets an identical error message be reported again on
                // a later attempt.
                viewModel.resetLoginState()
            }

            is UiState.Idle -> {
                // 初始状态，不需要处理
            }

            is UiState.Loading -> {
                // 加载状态，不需要处理
            }

            is UiState.Empty -> {}
        }
    }

    // 处理错误消息
    LaunchedEffect(errorMessage) {
        // Each distinct non-null value restarts this effect once; clearError after the toast lets
        // the same text be shown again later if it changes the value, since an unchanged key would
        // not restart the effect.
        errorMessage?.let {
            onShowToast(it)
            viewModel.clearError()
        }
    }

    // 监听微信登录状态事件
    LaunchedEffect(Unit) {
        try {
            // collectLatest cancels the handler for an older event when a newer one arrives, and
            // the collection lasts while this composable stays in composition. Cancel, failure and
            // the uninitialised-service case each reset loginState before their message; the
            // success event leaves loginState untouched.
            WeChatLoginStateManager.getInstance().loginStateEvents.collectLatest { event ->
                when (event) {
                    is WeChatLoginStateEvent.LoginCancelled -> {
                        // 用户取消登录
                        viewModel.resetLoginState()
                        onShowToast("用户取消登录")
                    }

                    is WeChatLoginStateEvent.LoginFailed -> {
                        // 登录失败
                        viewModel.resetLoginState()
                        onShowToast(event.errorMessage)
                    }

                    is WeChatLoginStateEvent.ServiceNotInitialized -> {
                        // 服务未初始化
                        viewModel.resetLoginState()
                        onShowToast("微信登录服务未初始化，请重试")
                    }

                    is WeChatLoginStateEvent.LoginSuccess -> {
                        // 微信登录成功，显示欢迎消息
                        onShowToast("微信登录成功，欢迎 ${event.userInfo.nickname}")
                        // This event path always passes false, whereas the loginState branch above
                        // reads needPhone from the result.
                        onLoginSuccess(false) // 登录完成，不需要绑定手机号
                    }
                }
            }
        } catch (e: Exception) {
            // After a failure is logged, the Unit-keyed effect does not restart, so WeChat events
            // go unhandled for the rest of this composition.
            LogManager.e("LoginScreen %s", "监听微信登录状态事件失败", e)
        }
    }

    // Fills the whole window; the agreement dialog is composed separately after this Box, so it is
    // not part of the scrolling content.
    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // 使用边到边内容组件，显示真实的状态栏区域
        EdgeToEdgeContent(
            includeStatusBars = false // 不应用系统窗口边距，让背景图貫穿状态栏
        ) {
            // 背景图片
            Image(
                painter = painterResource(id = R.drawable.login_bg),
                contentDescription = "登录背景",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )

            // 主要内容 - 添加竖向滚动
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // 添加顶部间距，确保标题不会紧贴状态栏
                Spacer(modifier = Modifier.height(65.dp))

                // 登录标题图片
                Image(
                    painter = painterResource(id = R.drawable.login_text),
                    contentDescription = "登录标题",
                    modifier = Modifier
                        .size(width = 215.dp, height = 121.dp),
                )

                // The fixed gaps in this column are not scaled to the screen; because
                // verticalScroll lets the column take its full height, short screens reach the
                // footer by scrolling.
                Spacer(modifier = Modifier.height(30.dp))

                // 登录表单组件
                LoginForm(
                    activity = activity,
                    onSendCode = { phone, callback ->
                        if (phone.isBlank()) {
                            // A blank number is rejected here and callback(false) tells the form
                            // no code was sent, without calling the view model.
                            onShowToast("请输入手机号")
                            callback(false)
                        } else {
                            // 类型 2：登录
                            viewModel.sendPhoneCode(phone, 2, callback)
                        }
                    },
                    onRegisterSendCode = { phone, callback ->
                        if (phone.isBlank()) {
                            onShowToast("请输入手机号")
                            callback(false)
                        } else {
                            // Registration codes are requested with type 1 and login codes with
                            // type 2; the blank-phone check is the same for both.
                            viewModel.sendPhoneCode(phone, 1, callback)
                        }
                    },
                    onLoginWithPhone = { phone, code ->
                        if (!agreed) {
                            // Without agreement the phone and code are stored and the request
                            // waits for the dialog; with agreement the view model is called at
                            // once.
                            pendingAction = PendingLoginAction(
                                type = PendingLoginType.PHONE_CODE,
                                phone = phone,
                                code = code
                            )
                            showDialog = true
                        } else {
                            viewModel.loginWithPhoneCode(phone, code)
                        }
                    },
                    onLoginWithPassword = { username, password ->
                        if (!agreed) {
                            // Same parking pattern as the phone login, storing username and
                            // password instead.
                            pendingAction = PendingLoginAction(
                                type = PendingLoginType.ACCOUNT_PASSWORD,
                                username = username,
                                password = password
                            )
                            showDialog = true
                        } else {
                            viewModel.loginWithPassword(username, password)
                        }
                    },
                    onRegister = { username, phone, code, password, onSuccess, onFailure ->
                        viewModel.register(
                            username,
                            phone,
                            code,
                            password,
                            onSuccess,
                            onFailure
                        )
                    },
                    agreed = agreed,
                    onAgreedChange = { agreed = it },
                    onWeChatLogin = {
                        if (!agreed) {
                            pendingAction = PendingLoginAction(
                                type = PendingLoginType.WECHAT
                            )
                            showDialog = true
                        } else {
                            // Agreement is checked before installation, so a missing WeChat client
                            // is reported only once the user has agreed, here or in the dialog.
                            if (isWeChatInstalled) {
                                viewModel.loginWithWeChat(context)
                            } else {
                                onShowToast("请先安装微信客户端")
                            }
                        }
                    }
                )

                // The largest gap separates the form from the footer logo and name; with scrolling
                // enabled it can push the footer below the visible area.
                Spacer(modifier = Modifier.height(92.dp))

                // 底部信息
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    // 底部Logo
                    Image(
                        painter = painterResource(id = R.drawable.login_bottom_logo),
                        contentDescription = "底部Logo",
                        modifier = Modifier
                            .size(width = 115.dp, height = 30.dp),
                    )

                    Spacer(modifier = Modifier.height(15.dp))

                    // 公司名称
                    Text(
                        text = "示范企业",
                        color = LoginTextGray,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                }

                // 添加底部间距，确保有足够的可滚动区域
                Spacer(modifier = Modifier.height(30.dp))
            }
        }
    }

    // Each of the three gated callers sets pendingAction before showDialog, so a dialog opened by
    // them always has a request to replay.
    if (showDialog) {
        // Dismissing or cancelling drops the parked request and leaves agreed false; only the
        // confirm button sets agreed to true, and LoginForm receives that same state.
        AlertDialog(
            onDismissRequest = {
                showDialog = false
                pendingAction = null
            },
            confirmButton = {
                TextButton(onClick = {
                    showDialog = false
                    agreed = true
                    // 弹窗确认后继续执行之前的操作
                    pendingAction?.let { action ->
                        when (action.type) {
                            // The !! operators rely on a PHONE_CODE action being built with phone
                            // and code, as onLoginWithPhone does.
                            PendingLoginType.PHONE_CODE -> {
                                viewModel.loginWithPhoneCode(
                                    action.phone!!,
                                    action.code!!
                                )
                            }

                            // Likewise relies on an ACCOUNT_PASSWORD action carrying username and
                            // password, as built in onLoginWithPassword.
                            PendingLoginType.ACCOUNT_PASSWORD -> {
                                viewModel.loginWithPassword(
                                    action.username!!,
                                    action.password!!
                                )
                            }

                            PendingLoginType.WECHAT -> {
                                // isWeChatInstalled is read at confirmation time, not when the
                                // action was parked, so installing the client meanwhile is picked
                                // up.
                                if (isWeChatInstalled) {
                                    viewModel.loginWithWeChat(context)
                                } else {
                                    onShowToast("请先安装微信客户端")
                                }
                            }
                        }
                        // Cleared only after dispatch, so a later confirmation without a new gated
                        // action replays nothing.
                        pendingAction = null
                    }
                }) { ComposableSingletonsLoginScreenKt.`lambda$279062369`(this) }
            },
            dismissButton = {
                TextButton(onClick = {
                    showDialog = false
                    pendingAction = null
                }) { ComposableSingletonsLoginScreenKt.`lambda$927655139`(this) }
            },
            title = ComposableSingletonsLoginScreenKt.`lambda$-89093336`,
            text = ComposableSingletonsLoginScreenKt.`lambda$-1912280599`,
            shape = RoundedCornerShape(12.dp),
            containerColor = Color.White
        )
    }
}
