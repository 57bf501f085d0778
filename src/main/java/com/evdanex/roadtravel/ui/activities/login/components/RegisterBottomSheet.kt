/*
 * Presents a user registration form in a modal bottom sheet that opens at full height, and hands
 * the entered data to callbacks from the caller for sending the SMS verification code and for
 * submitting. RegisterBottomSheet draws the sheet frame and a close button. RegisterContent keeps
 * every field as remembered Compose state, filters keystrokes, works out the validation messages
 * and the enabled state of the buttons on each recomposition, and runs a one-second countdown
 * after a code is sent. Button clicks go to the plain functions requestCode, submitRegister and
 * confirmRegister, which read and write the same state objects, so any change they make redraws
 * the form. A submission reaches onSubmit only once the form is valid and the agreement box is
 * ticked, either directly or by confirming the agreement dialog.
 */
package com.evdanex.roadtravel.ui.activities.login.components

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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evdanex.roadtravel.R
import com.evdanex.roadtravel.basiclibrary.navigation.core.NavigationManager
import com.evdanex.roadtravel.ui.activities.login.LoginActivity
import com.evdanex.roadtravel.ui.theme.LoginTextGray
import kotlinx.coroutines.delay

/**
 * Entry composable. onDismiss closes the sheet and is also reused as the success callback for
 * registration, so a successful submit closes the sheet the same way the close button does.
 * onSendSmsCode must eventually call its callback with true or false; until it does, the code
 * button stays in its sending state. The opt-in is needed because ModalBottomSheet and its state
 * holder are experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegisterBottomSheet(
    onDismiss: () -> Unit,
    onRegisterSubmit: (
        username: String,
        phone: String,
        captcha: String,
        password: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) -> Unit,
    onSendSmsCode: (mobilePhone: String, callback: (success: Boolean) -> Unit) -> Unit,
    activity: LoginActivity
) {
    // skipPartiallyExpanded = true makes the sheet open straight to its full height instead of
    // stopping at a half-expanded step.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The sheet's own container is transparent, with no elevation and no drag handle. The visible
    // white card is drawn by the inner Column, which lets the close button float on the
    // transparent area above the card.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color.Transparent,
        tonalElevation = 0.dp,
        dragHandle = null
    ) {
        // navigationBarsPadding keeps the card's bottom clear of the system navigation bar.
        // BottomCenter pins the card to the bottom, while the close button is aligned to the top
        // on its own.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding(),
            contentAlignment = Alignment.BottomCenter
        ) {
            // Only the top two corners are rounded (10 dp), because the card's bottom edge sits
            // against the bottom of the sheet.
            Column(
                modifier = Modifier
                    .padding(top = 47.dp)  // 留出顶部空间放置关闭按钮
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // RegisterContent calls onRegisterSuccess after a successful submit, so passing
                // onDismiss here means that success closes the sheet.
                RegisterContent(
                    onRegisterSuccess = onDismiss,
                    onSubmit = onRegisterSubmit,
                    onSendCode = onSendSmsCode,
                    activity = activity
                )
            }
            // Remembered so the same interaction source survives recomposition. With indication =
            // null below, taps on the close icon show no ripple.
            val closeInteractionSource = remember { MutableInteractionSource() }
            // The 32 dp icon at TopCenter fits inside the card's 47 dp top padding, so it sits
            // over the transparent strip rather than on the card. The last 8 dp padding shrinks
            // the drawn icon inside the circle without shrinking the tap area. remember(onDismiss)
            // rebuilds the click lambda only when a new dismiss handler is passed in.
            Image(
                painter = painterResource(id = R.drawable.ic_close_white),
                contentDescription = "关闭",
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .size(32.dp)
                    .background(Color.Black.copy(alpha = 0.3f), CircleShape)  // 半透明黑色圆形背景衬托白色图标
                    .clickable(
                        interactionSource = closeInteractionSource,
                        indication = null,
                        onClick = remember(onDismiss) { { onDismiss() } }
                    )
                    .padding(8.dp)
            )
        }
    }
}

// Registration form: username, phone, verification code, passwords, agreement and the agreement dialog.
@Composable
private fun RegisterContent(
    onRegisterSuccess: () -> Unit,
    onSubmit: (
        username: String,
        phone: String,
        captcha: String,
        password: String,
        onSuccess: () -> Unit,
        onFail: (String) -> Unit
    ) -> Unit,
    onSendCode: (phone: String, onResult: (Boolean) -> Unit) -> Unit,
    activity: LoginActivity
) {
    // Each field is a separate remembered MutableState. The helper functions at the end of the
    // file receive these objects and change them directly, which is why the objects are passed
    // around rather than their values.
    val username = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val captcha = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val passwordVisible = remember { mutableStateOf(false) }
    // Seconds left before another code may be requested. 0 means no countdown is running.
    val countdown = remember { mutableIntStateOf(0) }
    val isAgree = remember { mutableStateOf(false) }
    // True from the call to onSendCode until its callback runs. It blocks repeated sends while a
    // request is in flight.
    val isSendingCode = remember { mutableStateOf(false) }
    // Set when the register button is pressed while the agreement box is unticked.
    val showAgreementDialog = remember { mutableStateOf(false) }
    val scrollState = rememberScrollState()

    // Keyed on the countdown value, so each decrement cancels this effect and starts a new one
    // that waits another second. From 60 the chain runs 60, 59, and so on down to 0, one second
    // per step. It stops at 0 because the body does nothing when the value is not positive.
    LaunchedEffect(countdown.value) {
        if (countdown.value > 0) {
            delay(1000)
            // Checked again after the delay so the decrement never takes the value below zero.
            if (countdown.value > 0) countdown.value--
        }
    }

    // The values are read once per recomposition. The validation results and button states below
    // are all derived from these snapshots.
    val usernameValue = username.usernameOf()
    val phoneValue = phone.phoneOf()
    val captchaValue = captcha.captchaOf()
    val passwordValue = password.passwordOf()
    val confirmPwdValue = confirmPassword.confirmPasswordOf()

    // Shared by all five text fields. A lineHeight equal to the fontSize keeps the single-line
    // text compact inside the 38 dp boxes.
    val inputTextStyle = LocalTextStyle.current.copy(color = Color(0xFF333333), fontSize = 14.sp, lineHeight = 14.sp)

    // Removes every character that is not a letter or digit before storing, so pasted spaces or
    // symbols never reach the state. Char.isLetterOrDigit follows Unicode, so letters from any
    // script are kept. The lambda is remembered without keys because the MutableState object it
    // captures never changes identity.
    val onUsernameChange: (String) -> Unit = remember {
        {
            username.setUsername(
                it.filter { c -> c.isLetterOrDigit() }
            )
        }
    }
    // Keeps digits only, and at most 11 of them. For example, pasting "123 4567 8901 2" stores
    // "12345678901". Exactly 11 digits are required later, both to send a code and to register.
    val onPhoneChange: (String) -> Unit = remember {
        {
            phone.setPhone(it.filter { c -> c.isDigit() }.take(11))
        }
    }
    // Digits only, at most 6. The register button accepts any length from 4 to 6, so a 3-digit
    // entry leaves it disabled.
    val onCaptchaChange: (String) -> Unit = remember {
        {
            captcha.setCaptcha(it.filter { c -> c.isDigit() }.take(6))
        }
    }
    // Passwords are stored unfiltered. The only checks on them are that they are not blank and
    // that they equal the confirmation.
    val onPasswordChange: (String) -> Unit = remember {
        { password.setPassword(it) }
    }
    val onConfirmPwdChange: (String) -> Unit = remember {
        { confirmPassword.setConfirmPassword(it) }
    }

    // The message shown under the username box. An empty field gives no message, so a fresh form
    // shows no red text. The checks run in order and the first match wins: "12345" fails the
    // all-digits check, "ab" fails the minimum length, and "abc1" gives null.
    val usernameError: String? = when {
        usernameValue.isBlank() -> null
        !usernameValue.all { it.isLetterOrDigit() } -> "用户名只能包含字母和数字"
        usernameValue.all { it.isDigit() } -> "用户名不能是纯数字"
        usernameValue.length < 3 -> "用户名长度不能少于3位"
        usernameValue.length > 20 -> "用户名长度不能超过20位"
        else -> null
    }

    // Repeats the rules of usernameError as a boolean, and the two must be changed together.
    // Otherwise a message could show while the button is enabled, or the reverse. Unlike
    // usernameError, a blank name counts as not ok here, even though it produces no message.
    val usernameOk = usernameValue.isNotBlank() &&
        usernameValue.all { it.isLetterOrDigit() } &&
        !usernameValue.all { it.isDigit() } &&
        usernameValue.length in 3..20
    // True only once both fields hold text, so no mismatch warning appears while the confirmation
    // is still empty.
    val passwordMismatch = passwordValue.isNotBlank() &&
        confirmPwdValue.isNotBlank() &&
        passwordValue != confirmPwdValue
    // Gate for the register button. Example: username "abc1", an 11-digit phone, code "1234" and
    // both passwords "pw" give true. Changing the code to "123" or the confirmation to "pX" makes
    // it false. The agreement checkbox is not part of this check; it is handled when the button is
    // pressed.
    val enabled = usernameOk &&
        phoneValue.length == 11 &&
        captchaValue.length in 4..6 &&
        passwordValue.isNotBlank() &&
        confirmPwdValue.isNotBlank() &&
        !passwordMismatch

    // A code can be requested only with a complete 11-digit phone number, no running countdown and
    // no request in flight.
    val canGetCode = countdown.value == 0 && phoneValue.length == 11 && !isSendingCode.isSending()
    // The sending label takes priority over the countdown. During a countdown at 42, the button
    // reads "42 s".
    val codeBtnText = when {
        isSendingCode.isSending() -> "发送中..."
        countdown.value > 0 -> "${countdown.value} s"
        else -> "获取验证码"
    }
    val codeBtnColor = if (canGetCode) Color(0xFF1890FF) else Color(0xFFB7B9BD)
    // Keyed on onSendCode only. The state objects it captures are stable, and requestCode reads
    // the phone number from state at click time, so the lambda need not be rebuilt as the user
    // types.
    val onGetCode = remember(onSendCode) {
        {
            requestCode(
                onSendCode = onSendCode,
                isSendingCode = isSendingCode,
                phone = phone,
                countdown = countdown
            )
        }
    }
    // Used by the code button, whose indication = null means taps show no ripple.
    val codeButtonSource = remember { MutableInteractionSource() }

    // Scrolls vertically so the lower fields and the register button can still be reached when the
    // available height is less than the content.
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(scrollState)
            .padding(start = 30.dp, top = 20.dp, end = 30.dp, bottom = 50.dp)
    ) {
        Text(
            text = "注册用户",
            modifier = Modifier.fillMaxWidth(),
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp
        )
        Spacer(Modifier.height(8.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(R.drawable.ic_user_login),
                contentDescription = "用户名",
                modifier = Modifier.size(16.dp)
            )
            Spacer(Modifier.width(8.dp))
            Text(text = "用户名", color = Color(0xFF333333), fontSize = 14.sp, lineHeight = 14.sp)
        }
        Spacer(Modifier.height(10.dp))

        // Each input is a BasicTextField drawn over a pill-shaped background. The placeholder Text
        // sits in the same Box and is shown only while the field is blank.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(38.dp)
                .background(Color(0xFFEEF8FF), RoundedCornerShape(19.dp))
                .padding(horizontal = 18.dp, vertical = 9.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            BasicTextField(
                value = usernameValue,
                onValueChange = onUsernameChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = inputTextStyle,
                singleLine = true
            )
            if (usernameValue.isBlank()) {
                Text(
                    text = "请输入用户名",
                    color = Color(0xFFB7B9BD),
                    fontSize = 14.sp,
                    lineHeight = 14.sp
                )
            }
        }

        Spacer(Modifier.height(10.dp))
        // The validation message area. Its extra 8 dp spacer appears only together with the
        // message.
        if (usernameError != null) {
            Text(
                text = usernameError,
                color = Color(0xFFFF4D4F),
                fontSize = 12.sp,
                lineHeight = 12.sp
            )
            Spacer(Modifier.height(8.dp))
        }
        Spacer(Modifier.height(10.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(R.drawable.ic_phone_login),
                contentDescription = "手机号",
                modifier = Modifier.size(16.dp)
            )
            Spacer(Modifier.width(8.dp))
            Text(text = "手机号", color = Color(0xFF333333), fontSize = 14.sp, lineHeight = 14.sp)
        }

        Spacer(Modifier.height(10.dp))

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(38.dp)
                .background(Color(0xFFEEF8FF), RoundedCornerShape(19.dp))
                .padding(horizontal = 18.dp, vertical = 9.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            BasicTextField(
                value = phoneValue,
                onValueChange = onPhoneChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = inputTextStyle,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true
            )
            if (phoneValue.isBlank()) {
                Text(
                    text = "请输入手机号",
                    color = Color(0xFFB7B9BD),
                    fontSize = 14.sp,
                    lineHeight = 14.sp
                )
            }
        }

        Spacer(Modifier.height(20.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(R.drawable.ic_captcha_login),
                contentDescription = "验证码",
                modifier = Modifier.size(16.dp)
            )
            Spacer(Modifier.width(8.dp))
            Text(text = "验证码", color = Color(0xFF333333), fontSize = 14.sp, lineHeight = 14.sp)
        }

        Spacer(Modifier.height(10.dp))

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(38.dp)
                .background(Color(0xFFEEF8FF), RoundedCornerShape(19.dp))
                .padding(horizontal = 18.dp, vertical = 9.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The weight(1f) Box takes all the width the divider and the code button leave over,
            // so the send button keeps its natural width at the right.
            Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.CenterStart
                ) {
                    BasicTextField(
                        value = captchaValue,
                        onValueChange = onCaptchaChange,
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = inputTextStyle,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true
                    )
                    if (captchaValue.isBlank()) {
                        Text(
                            text = "请输入验证码",
                            color = Color(0xFFB7B9BD),
                            fontSize = 14.sp,
                            lineHeight = 14.sp
                        )
                    }
                }
                // Vertical divider between the code input and the send button
                Box(
                    Modifier
                        .width(1.dp)
                        .height(16.dp)
                        .background(Color(0xFF1890FF))
                )
                // Clicks do nothing while canGetCode is false. Since indication is null, the grey
                // colour from codeBtnColor is the only visual sign of that.
                Text(
                    text = codeBtnText,
                    modifier = Modifier
                        .padding(start = 12.dp)
                        .clickable(
                            interactionSource = codeButtonSource,
                            indication = null,
                            enabled = canGetCode,
                            onClick = onGetCode
                        ),
                    color = codeBtnColor,
                    fontSize = 14.sp,
                    lineHeight = 14.sp
                )
            }
        }

        Spacer(Modifier.height(20.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(R.drawable.ic_pwd_login),
                contentDescription = "密码",
                modifier = Modifier.size(16.dp)
            )
            Spacer(Modifier.width(8.dp))
            Text(text = "密码", color = Color(0xFF333333), fontSize = 14.sp, lineHeight = 14.sp)
        }

        Spacer(Modifier.height(10.dp))

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(38.dp)
                .background(Color(0xFFEEF8FF), RoundedCornerShape(19.dp))
                .padding(horizontal = 18.dp, vertical = 9.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // PasswordVisualTransformation only masks what is drawn. The state keeps the
                    // plain text, and that text is what gets submitted.
                    BasicTextField(
                        value = passwordValue,
                        onValueChange = onPasswordChange,
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = inputTextStyle,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        visualTransformation = if (passwordVisible.isPasswordVisible()) VisualTransformation.None else PasswordVisualTransformation(),
                        singleLine = true
                    )
                    if (passwordValue.isBlank()) {
                        Text(
                            text = "请输入密码",
                            color = Color(0xFFB7B9BD),
                            fontSize = 14.sp,
                            lineHeight = 14.sp
                        )
                    }
                }
                val passwordToggleSource = remember { MutableInteractionSource() }
                // Both password fields read the same passwordVisible state, so this toggle and the
                // one on the confirmation field reveal or mask both fields together.
                val onTogglePasswordVisible = remember {
                    {
                        passwordVisible.setPasswordVisible(
                            !passwordVisible.isPasswordVisible()
                        )
                    }
                }
                // The icon shows ic_pwd_hide while the text is visible and ic_pwd_show while it is
                // masked, with matching content descriptions for accessibility.
                Image(
                    painter = if (passwordVisible.isPasswordVisible()) painterResource(R.drawable.ic_pwd_hide) else painterResource(R.drawable.ic_pwd_show),
                    contentDescription = if (passwordVisible.isPasswordVisible()) "隐藏密码" else "显示密码",
                    modifier = Modifier
                        .size(28.dp)
                        .clickable(
                            interactionSource = passwordToggleSource,
                            indication = null,
                            onClick = onTogglePasswordVisible
                        )
                )
            }
        }
        Spacer(Modifier.height(20.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(R.drawable.ic_pwd_login),
                contentDescription = "确认密码",
                modifier = Modifier.size(16.dp)
            )
            Spacer(Modifier.width(8.dp))
            Text(text = "确认密码", color = Color(0xFF333333), fontSize = 14.sp, lineHeight = 14.sp)
        }

        Spacer(Modifier.height(10.dp))

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(38.dp)
                .background(Color(0xFFEEF8FF), RoundedCornerShape(19.dp))
                .padding(horizontal = 18.dp, vertical = 9.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.CenterStart
                ) {
                    BasicTextField(
                        value = confirmPwdValue,
                        onValueChange = onConfirmPwdChange,
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = inputTextStyle,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        visualTransformation = if (passwordVisible.isPasswordVisible()) VisualTransformation.None else PasswordVisualTransformation(),
                        singleLine = true
                    )
                    if (confirmPwdValue.isBlank()) {
                        Text(
                            text = "请再次输入密码",
                            color = Color(0xFFB7B9BD),
                            fontSize = 14.sp,
                            lineHeight = 14.sp
                        )
                    }
                }
                val confirmPasswordToggleSource = remember { MutableInteractionSource() }
                val onToggleConfirmPasswordVisible = remember {
                    {
                        passwordVisible.setPasswordVisible(
                            !passwordVisible.isPasswordVisible()
                        )
                    }
                }
                Image(
                    painter = if (passwordVisible.isPasswordVisible()) painterResource(R.drawable.ic_pwd_hide) else painterResource(R.drawable.ic_pwd_show),
                    contentDescription = if (passwordVisible.isPasswordVisible()) "隐藏密码" else "显示密码",
                    modifier = Modifier
                        .size(28.dp)
                        .clickable(
                            interactionSource = confirmPasswordToggleSource,
                            indication = null,
                            onClick = onToggleConfirmPasswordVisible
                        )
                )
            }
        }
        Spacer(Modifier.height(20.dp))

        // Shown above the register button whenever passwordMismatch is true, which is also one of
        // the conditions that keeps the button disabled.
        if (passwordMismatch) {
            Text(
                text = "两次输入的密码不一致",
                color = Color(0xFFFF4D4F),
                fontSize = 12.sp
            )
            Spacer(Modifier.height(8.dp))
        }

        val registerButtonShape = RoundedCornerShape(24.dp)
        val registerButtonColors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFF1890FF),
            contentColor = Color.White,
            disabledContainerColor = Color(0xFFEFEFEF),
            disabledContentColor = Color.Gray
        )
        // Rebuilt when enabled changes, so submitRegister sees the current value. The field values
        // themselves are read from the state objects when the click happens.
        val onRegisterClick = remember(enabled, onSubmit, onRegisterSuccess) {
            { submitRegister(enabled, onSubmit, isAgree, showAgreementDialog, username, phone, captcha, password, onRegisterSuccess) }
        }
        // enabled already blocks clicks on an invalid form here, and submitRegister repeats that
        // check before doing anything.
        Button(
            onClick = onRegisterClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(38.dp),
            enabled = enabled,
            shape = registerButtonShape,
            colors = registerButtonColors
        ) { ComposableSingletonsRegisterBottomSheetKt.`lambda$2007819813`(this) }
        Spacer(Modifier.height(0.dp))

        Spacer(Modifier.height(16.dp))

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            val agreementSource = remember { MutableInteractionSource() }
            // Flips the agreement flag. The box below redraws its border, fill and check mark from
            // the same flag.
            val onToggleAgreement = remember {
                { isAgree.setAgreed(!isAgree.isAgreed()) }
            }
            // A hand-drawn 14 dp checkbox: a grey outline when unticked, and a blue fill with a
            // white check mark when ticked.
            Box(
                modifier = Modifier
                    .size(14.dp)
                    .border(
                        width = 1.dp,
                        color = if (isAgree.isAgreed()) Color(0xFF1890FF) else Color.Gray,
                        shape = RoundedCornerShape(2.dp)
                    )
                    .background(
                        if (isAgree.isAgreed()) Color(0xFF1890FF) else Color.Transparent,
                        RoundedCornerShape(2.dp)
                    )
                    .clickable(
                        interactionSource = agreementSource,
                        indication = null,
                        onClick = onToggleAgreement
                    ),
                contentAlignment = Alignment.TopStart
            ) {
                if (isAgree.isAgreed()) Text(
                    text = "✓",
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White,
                    fontSize = 12.sp,
                    lineHeight = 12.sp
                )
            }
            Spacer(Modifier.width(8.dp))
            Text(text = "我已阅读并同意", color = LoginTextGray, fontSize = 13.sp)
            val userAgreementSource = remember { MutableInteractionSource() }
            // Remembered per activity. It passes the activity, the agreement page address and a
            // title to NavigationManager.navigateToWebView.
            val onOpenUserAgreement: () -> Unit = remember(activity) {
                {
                    NavigationManager.navigateToWebView(activity, "https://legal.example/static/service.html", "用户协议")
                }
            }
            Text(
                text = "《用户协议》",
                modifier = Modifier.clickable(
                    interactionSource = userAgreementSource,
                    indication = null,
                    onClick = onOpenUserAgreement
                ),
                color = Color(0xFF1890FF),
                fontSize = 13.sp,
                lineHeight = 13.sp
            )
            Text(text = "或", color = LoginTextGray, fontSize = 13.sp, lineHeight = 13.sp)
            val privacyAgreementSource = remember { MutableInteractionSource() }
            val onOpenPrivacyAgreement: () -> Unit = remember(activity) {
                {
                    NavigationManager.navigateToWebView(activity, "https://legal.example/static/privacy-policy.html", "隐私政策")
                }
            }
            Text(
                text = "《隐私政策》",
                modifier = Modifier.clickable(
                    interactionSource = privacyAgreementSource,
                    indication = null,
                    onClick = onOpenPrivacyAgreement
                ),
                color = Color(0xFF1890FF),
                fontSize = 13.sp,
                lineHeight = 13.sp
            )
        }
        // The agreement dialog, opened by submitRegister when the box is unticked. Its confirm
        // button counts as agreeing: confirmRegister ticks the box, closes the dialog and submits,
        // all in one step. Dismissing it through onDismissRequest or the dismiss button only
        // closes it and leaves the box unticked.
        if (showAgreementDialog.isDialogShown()) {
            val onDismissDialog = remember {
                { showAgreementDialog.setDialogShown(false) }
            }
            // Keyed like onRegisterClick, so a new onSubmit or success handler from the caller is
            // picked up.
            val onConfirmClick = remember(onSubmit, onRegisterSuccess) {
                { confirmRegister(onSubmit, isAgree, showAgreementDialog, username, phone, captcha, password, onRegisterSuccess) }
            }
            AlertDialog(
                onDismissRequest = onDismissDialog,
                confirmButton = {
                    TextButton(
                        onClick = onConfirmClick
                    ) { ComposableSingletonsRegisterBottomSheetKt.`lambda$664636149`(this) }
                },
                dismissButton = {
                    TextButton(onClick = { showAgreementDialog.setDialogShown(false) }) { ComposableSingletonsRegisterBottomSheetKt.`lambda$-683497421`(this) }
                },
                title = ComposableSingletonsRegisterBottomSheetKt.`lambda$-1227172658`,
                text = ComposableSingletonsRegisterBottomSheetKt.`lambda$-1901239443`,
                shape = RoundedCornerShape(12.dp),
                containerColor = Color.White
            )
        }
    }
}

/**
 * Named accessor pairs over plain MutableState values. The names only mark intent: usernameOf
 * works on any MutableState<String>, so swapping the receiver at a call site would still compile
 * and read the wrong field.
 */
private fun MutableState<String>.usernameOf(): String = value

private fun MutableState<String>.setUsername(value: String) {
    this.value = value
}

private fun MutableState<String>.phoneOf(): String = value

private fun MutableState<String>.setPhone(value: String) {
    this.value = value
}

private fun MutableState<String>.captchaOf(): String = value

private fun MutableState<String>.setCaptcha(value: String) {
    this.value = value
}

private fun MutableState<String>.passwordOf(): String = value

private fun MutableState<String>.setPassword(value: String) {
    this.value = value
}

private fun MutableState<String>.confirmPasswordOf(): String = value

private fun MutableState<String>.setConfirmPassword(value: String) {
    this.value = value
}

/**
 * Read by both password fields' toggles and visual transformations, so the two fields always share
 * one visibility setting.
 */
private fun MutableState<Boolean>.isPasswordVisible(): Boolean = value

private fun MutableState<Boolean>.setPasswordVisible(value: Boolean) {
    this.value = value
}

/**
 * Writes intValue directly. The countdown effect in RegisterContent is keyed on the same value, so
 * setting 60 here starts the countdown.
 */
private fun MutableIntState.setCountdown(value: Int) {
    intValue = value
}

private fun MutableState<Boolean>.isAgreed(): Boolean = value

private fun MutableState<Boolean>.setAgreed(value: Boolean) {
    this.value = value
}

/**
 * Read by requestCode as a guard, and by RegisterContent for the button label and for canGetCode.
 */
private fun MutableState<Boolean>.isSending(): Boolean = value

private fun MutableState<Boolean>.setSending(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.isDialogShown(): Boolean = value

private fun MutableState<Boolean>.setDialogShown(value: Boolean) {
    this.value = value
}

/**
 * Marks a request as in flight before calling onSendCode, so a second tap, or any call that
 * arrives before the callback, returns at the first check. The callback clears the flag. Only
 * success starts the countdown, so after a failure the button can be pressed again straight away.
 * The phone number is read from state at the moment of the call.
 */
private fun requestCode(
    onSendCode: (
        phone: String,
        onResult: (Boolean) -> Unit
    ) -> Unit,
    isSendingCode: MutableState<Boolean>,
    phone: MutableState<String>,
    countdown: MutableIntState
) {
    if (isSendingCode.isSending()) return
    isSendingCode.setSending(true)
    onSendCode(phone.phoneOf()) { success ->
        isSendingCode.setSending(false)
        if (success) {
            // After this the button reads "60 s", then "59 s" and so on, and it becomes available
            // again when the effect reaches 0.
            countdown.setCountdown(60)
        }
    }
}

/**
 * Handler for the register button. It does nothing on an invalid form. If the agreement is
 * unticked, it opens the dialog instead of submitting, and the dialog's confirm button then calls
 * confirmRegister. If the box is ticked, it submits straight away.
 */
private fun submitRegister(
    enabled: Boolean,
    onSubmit: (
        username: String,
        phone: String,
        captcha: String,
        password: String,
        onSuccess: () -> Unit,
        onFail: (String) -> Unit
    ) -> Unit,
    isAgree: MutableState<Boolean>,
    showAgreementDialog: MutableState<Boolean>,
    username: MutableState<String>,
    phone: MutableState<String>,
    captcha: MutableState<String>,
    password: MutableState<String>,
    onRegisterSuccess: () -> Unit
) {
    if (!enabled) return
    if (!isAgree.isAgreed()) {
        showAgreementDialog.setDialogShown(true)
        return
    }
    confirmRegister(onSubmit, isAgree, showAgreementDialog, username, phone, captcha, password, onRegisterSuccess)
}

/**
 * The shared last step of both submit paths. It sets the agreement flag and closes the dialog
 * before calling onSubmit, so the form is already agreed and the dialog closed whatever onSubmit
 * does. Only the first password is sent; on the path through submitRegister, the enabled check has
 * already required the confirmation to match. onRegisterSuccess is passed as the success callback,
 * and RegisterBottomSheet wires it to its dismiss handler.
 */
private fun confirmRegister(
    onSubmit: (
        username: String,
        phone: String,
        captcha: String,
        password: String,
        onSuccess: () -> Unit,
        onFail: (String) -> Unit
    ) -> Unit,
    isAgree: MutableState<Boolean>,
    showAgreementDialog: MutableState<Boolean>,
    username: MutableState<String>,
    phone: MutableState<String>,
    captcha: MutableState<String>,
    password: MutableState<String>,
    onRegisterSuccess: () -> Unit
) {
    isAgree.setAgreed(true)
    showAgreementDialog.setDialogShown(false)
    onSubmit(
        username.usernameOf(),
        phone.phoneOf(),
        captcha.captchaOf(),
        password.passwordOf(),
        onRegisterSuccess
    ) {}
}
