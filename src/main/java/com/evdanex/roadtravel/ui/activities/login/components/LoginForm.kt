/*
 * Builds the login card: a tab strip that switches between phone-plus-code and
 * username-plus-password inputs, a primary login button, a third-party login button, a register
 * link and an agreement checkbox. Input text, the active tab, the send-code countdown and the
 * register-sheet flag are local remembered state. The agreement flag and all sending, login and
 * register actions belong to the caller through callbacks. On first composition the form reads the
 * last login method and a saved username from DataStoreRepository to preselect a tab and place a
 * badge. Fields are validated here before a login callback fires.
 */
package com.evdanex.roadtravel.ui.activities.login.components

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evdanex.roadtravel.R
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.navigation.core.NavigationManager
import com.evdanex.roadtravel.ui.activities.login.LoginActivity
import com.evdanex.roadtravel.ui.theme.LoginTextGray
import kotlinx.coroutines.delay

/**
 * 登录表单：验证码登录 / 密码登录两个 Tab、注册入口、微信登录和协议勾选。
 * 是否已同意协议由调用方持有（agreed），各登录方式在调用方按 agreed 决定是否先弹协议确认。
 */
@Composable
fun LoginForm(
    activity: LoginActivity?,
    onSendCode: (phone: String, callback: (Boolean) -> Unit) -> Unit,
    onRegisterSendCode: (phone: String, callback: (Boolean) -> Unit) -> Unit,
    onLoginWithPhone: (phone: String, code: String) -> Unit,
    onLoginWithPassword: (username: String, password: String) -> Unit,
    onRegister: (
        username: String,
        phone: String,
        code: String,
        password: String,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) -> Unit,
    agreed: Boolean,
    onAgreedChange: (Boolean) -> Unit,
    onWeChatLogin: () -> Unit
) {
    // Needed only by the toast helper below.
    val context = LocalContext.current
    // Starts on the code tab; the launch effect may switch it to the password tab.
    var loginMode by remember { mutableStateOf(LoginMode.PHONE_CODE) }
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Toggled by the eye icon; decides whether the password field masks its text.
    var passwordVisible by remember { mutableStateOf(false) }
    // Stays true from the moment a code request starts until the caller's callback runs, which
    // blocks repeated taps in the meantime.
    var isSendingCode by remember { mutableStateOf(false) }
    // Seconds left before another code can be requested; 0 enables the send-code label.
    val countdown = remember { mutableIntStateOf(0) }
    // Set only by the register link in password mode; the sheet also needs a non-null activity
    // before it appears.
    var showRegister by remember { mutableStateOf(false) }
    // 上次登录方式：1-微信，2-账号密码，3-手机验证码，0-无记录
    var lastLoginMethod by remember { mutableIntStateOf(0) }

    // 读取上次登录方式和密码登录用户名，上次用密码登录时默认切到密码 Tab
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so it runs once each time the form enters composition. On
        // failure the warning is logged and the form keeps its defaults: the code tab, an empty
        // username and no badge.
        try {
            val repository = DataStoreRepository.getInstance()
            lastLoginMethod = repository.getLastLoginMethod()
            // This prefills the username field even when the code tab stays active.
            username = repository.getPasswordLoginUsername()
            if (lastLoginMethod == 2) loginMode = LoginMode.ACCOUNT_PASSWORD
        } catch (e: Exception) {
            LogManager.w(e, "LoginForm 读取上次登录信息失败")
        }
    }

    // 发送验证码后的 60 秒倒计时
    LaunchedEffect(countdown.intValue) {
        // Each change of the value relaunches this effect, so it ticks once a second: 60 becomes
        // 59 after about 1 s, and so on down to 0 after about 60 s, where the effect does nothing.
        if (countdown.intValue > 0) {
            delay(1000)
            // The value is checked again after the delay, so a decrement never takes it below
            // zero.
            if (countdown.intValue > 0) countdown.intValue--
        }
    }

    // Short toast used for every validation message in this form.
    val toast: (String) -> Unit = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }

    Column(modifier = Modifier.fillMaxWidth()) {
        // 顶部 Tab
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(46.dp)
                .background(Color.White.copy(alpha = 0.6f), RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp))
        ) {
            // Each tab sits in its own equally weighted Box, so the strip splits in half and a
            // badge can be pinned to that tab's top-end corner.
            Box(modifier = Modifier.weight(1f)) {
                LoginTabItem(
                    text = "验证码登录",
                    selected = loginMode == LoginMode.PHONE_CODE,
                    modifier = Modifier.fillMaxWidth(),
                    side = TabSide.Left,
                    onClick = { loginMode = LoginMode.PHONE_CODE }
                )
                if (lastLoginMethod == 3) LastLoginBadge(Modifier.align(Alignment.TopEnd))
            }
            Box(modifier = Modifier.weight(1f)) {
                LoginTabItem(
                    text = "密码登录",
                    selected = loginMode == LoginMode.ACCOUNT_PASSWORD,
                    modifier = Modifier.fillMaxWidth(),
                    side = TabSide.Right,
                    onClick = { loginMode = LoginMode.ACCOUNT_PASSWORD }
                )
                if (lastLoginMethod == 2) LastLoginBadge(Modifier.align(Alignment.TopEnd))
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(bottomStart = 14.dp, bottomEnd = 14.dp))
                .padding(horizontal = 20.dp, vertical = 24.dp)
        ) {
            when (loginMode) {
                LoginMode.PHONE_CODE -> {
                    LoginInputField(
                        value = phone,
                        onValueChange = { phone = it.filter { c -> c.isDigit() }.take(11) },
                        placeholder = "请输入手机号",
                        iconRes = R.drawable.ic_phone_login,
                        keyboardType = KeyboardType.Phone
                    )
                    Spacer(Modifier.height(16.dp))
                    // Sending is possible only when no countdown is running and no request is
                    // pending; the same flag colours the label blue or grey and enables its click.
                    val canSendCode = countdown.intValue == 0 && !isSendingCode
                    LoginInputField(
                        value = code,
                        onValueChange = { code = it.filter { c -> c.isDigit() }.take(6) },
                        placeholder = "请输入验证码",
                        iconRes = R.drawable.ic_captcha_login,
                        keyboardType = KeyboardType.Number
                    ) {
                        Box(Modifier.width(1.dp).height(16.dp).background(Color(0xFF1890FF)))
                        Text(
                            text = when {
                                isSendingCode -> "发送中..."
                                // While the countdown runs, the label shows the remaining seconds,
                                // for example "42 s".
                                countdown.intValue > 0 -> "${countdown.intValue} s"
                                else -> "获取验证码"
                            },
                            modifier = Modifier
                                .padding(start = 12.dp)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    enabled = canSendCode
                                ) {
                                    // 空手机号交给调用方提示；非空但不足 11 位在这里拦下
                                    if (phone.isNotEmpty() && phone.length != 11) {
                                        toast("请输入正确的手机号")
                                    } else {
                                        // The flag is raised before calling out, so a second tap
                                        // is ignored while the request is in flight.
                                        isSendingCode = true
                                        onSendCode(phone) { success ->
                                            isSendingCode = false
                                            // A failed send clears only the pending flag, which
                                            // leaves the label ready for an immediate retry; a
                                            // successful send starts the 60-second wait.
                                            if (success) countdown.intValue = 60
                                        }
                                    }
                                },
                            color = if (canSendCode) Color(0xFF1890FF) else Color(0xFFB7B9BD),
                            fontSize = 14.sp
                        )
                    }
                }

                LoginMode.ACCOUNT_PASSWORD -> {
                    // The username is trimmed on each change, so a space typed at either end is
                    // removed at once and spaces can only appear between other characters.
                    LoginInputField(
                        value = username,
                        onValueChange = { username = it.trim() },
                        placeholder = "请输入用户名",
                        iconRes = R.drawable.ic_user_login
                    )
                    Spacer(Modifier.height(16.dp))
                    // The password is stored exactly as typed, without trimming; the visual
                    // transformation masks only what is displayed, not the stored value.
                    LoginInputField(
                        value = password,
                        onValueChange = { password = it },
                        placeholder = "请输入密码",
                        iconRes = R.drawable.ic_pwd_login,
                        keyboardType = KeyboardType.Password,
                        visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation()
                    ) {
                        // The image and description follow the visibility state: the hide image
                        // and a hide label while the password is shown, the show image and a show
                        // label while it is masked.
                        Image(
                            painter = painterResource(if (passwordVisible) R.drawable.ic_pwd_hide else R.drawable.ic_pwd_show),
                            contentDescription = if (passwordVisible) "隐藏密码" else "显示密码",
                            modifier = Modifier
                                .size(28.dp)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null
                                ) { passwordVisible = !passwordVisible }
                        )
                    }
                }
            }

            Spacer(Modifier.height(24.dp))

            // 登录按钮：先做表单自身的校验，协议确认由调用方处理
            Button(
                onClick = {
                    when (loginMode) {
                        // Checks run in order and stop at the first failure, each with its own
                        // toast; only an 11-digit phone with a non-blank code reaches
                        // onLoginWithPhone.
                        LoginMode.PHONE_CODE -> when {
                            phone.isBlank() -> toast("请输入手机号")
                            phone.length != 11 -> toast("请输入正确的手机号")
                            code.isBlank() -> toast("请输入验证码")
                            else -> onLoginWithPhone(phone, code)
                        }

                        // A blank username or password stops here; a non-blank pair goes to
                        // onLoginWithPassword with no further checks.
                        LoginMode.ACCOUNT_PASSWORD -> when {
                            username.isBlank() -> toast("请输入用户名")
                            password.isBlank() -> toast("请输入密码")
                            else -> onLoginWithPassword(username, password)
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(38.dp),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1890FF), contentColor = Color.White),
                content = ComposableSingletonsLoginFormKt.`lambda$1086838054`
            )

            Spacer(Modifier.height(12.dp))

            // 微信登录
            Box(modifier = Modifier.fillMaxWidth()) {
                // This button calls its callback directly, with no field validation and no look at
                // the agreement flag.
                Button(
                    onClick = onWeChatLogin,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(38.dp)
                        .border(1.dp, Color(0xFFE5E5E5), RoundedCornerShape(24.dp)),
                    shape = RoundedCornerShape(24.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.White),
                    content = ComposableSingletonsLoginFormKt.`lambda$-93543002`
                )
                // The negative offset lifts the badge 10 dp above the button's top edge; a stored
                // method of 1 places it here.
                if (lastLoginMethod == 1) LastLoginBadge(Modifier.align(Alignment.TopEnd).offset(y = (-10).dp))
            }

            // 注册入口（注册在底部弹窗中完成）
            if (loginMode == LoginMode.ACCOUNT_PASSWORD) {
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center
                ) {
                    Text(text = "还没有账号？", color = LoginTextGray, fontSize = 13.sp)
                    // Tapping only sets a flag; the sheet itself is drawn after the card, at the
                    // end of this function.
                    Text(
                        text = "立即注册",
                        modifier = Modifier.clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) { showRegister = true },
                        color = Color(0xFF1890FF),
                        fontSize = 13.sp
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            // 协议勾选
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The box is drawn from the caller's agreed value and only reports the flipped
                // value, so it changes only once the caller updates its own state.
                Box(
                    modifier = Modifier
                        .size(14.dp)
                        .border(1.dp, if (agreed) Color(0xFF1890FF) else Color.Gray, RoundedCornerShape(2.dp))
                        .background(if (agreed) Color(0xFF1890FF) else Color.Transparent, RoundedCornerShape(2.dp))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) { onAgreedChange(!agreed) },
                    contentAlignment = Alignment.Center
                ) {
                    if (agreed) Text(text = "✓", color = Color.White, fontSize = 12.sp, lineHeight = 12.sp)
                }
                Spacer(Modifier.width(8.dp))
                Text(text = "我已阅读并同意", color = LoginTextGray, fontSize = 13.sp)
                // The link is disabled when activity is null, so the activity!! inside runs only
                // when an activity is present.
                Text(
                    text = "《用户协议》",
                    modifier = Modifier.clickable(enabled = activity != null) {
                        NavigationManager.navigateToWebView(activity!!, "https://legal.example/static/service.html", "用户协议")
                    },
                    color = Color(0xFF1890FF),
                    fontSize = 13.sp
                )
                Text(text = "和", color = LoginTextGray, fontSize = 13.sp)
                // Uses the same guard as the agreement link: tapping does nothing when there is no
                // activity.
                Text(
                    text = "《隐私政策》",
                    modifier = Modifier.clickable(enabled = activity != null) {
                        NavigationManager.navigateToWebView(activity!!, "https://legal.example/static/privacy-policy.html", "隐私政策")
                    },
                    color = Color(0xFF1890FF),
                    fontSize = 13.sp
                )
            }
        }
    }

    // The sheet receives the register callbacks unchanged, and dismissing it clears the flag;
    // without an activity the flag can be set but nothing appears.
    if (showRegister && activity != null) {
        RegisterBottomSheet(
            onDismiss = { showRegister = false },
            onRegisterSubmit = onRegister,
            onSendSmsCode = onRegisterSendCode,
            activity = activity
        )
    }
}

/**
 * 带图标的圆角输入框，trailing 放在输入框右侧（发送验证码、显示密码等）
 */
@Composable
private fun LoginInputField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    iconRes: Int,
    keyboardType: KeyboardType = KeyboardType.Text,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailing: @Composable () -> Unit = {}
) {
    // The icon, the weighted text area and the trailing content share one pill-shaped row; the
    // weight leaves the trailing slot at its natural width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(42.dp)
            .background(Color(0xFFEEF8FF), RoundedCornerShape(21.dp))
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(painter = painterResource(iconRes), contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(10.dp))
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = androidx.compose.ui.text.TextStyle(color = Color(0xFF333333), fontSize = 14.sp),
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                visualTransformation = visualTransformation,
                singleLine = true
            )
            // The placeholder is stacked over the field in the same Box and disappears as soon as
            // any character is entered.
            if (value.isEmpty()) Text(text = placeholder, color = Color(0xFFB7B9BD), fontSize = 14.sp)
        }
        // trailing defaults to an empty lambda, so a field with no trailing content ends at its
        // text area.
        trailing()
    }
}

/**
 * “上次登录”角标
 */
@Composable
private fun LastLoginBadge(modifier: Modifier = Modifier) {
    // The badge has a fixed size of 48 by 20 dp; callers position it with align and offset inside
    // their own Box.
    Box(modifier = modifier.size(48.dp, 20.dp), contentAlignment = Alignment.Center) {
        Image(painter = painterResource(R.drawable.last_login_bg), contentDescription = null, modifier = Modifier.size(48.dp, 20.dp))
        Text(text = "上次登录", color = Color.White, fontSize = 9.sp, lineHeight = 9.sp)
    }
}
