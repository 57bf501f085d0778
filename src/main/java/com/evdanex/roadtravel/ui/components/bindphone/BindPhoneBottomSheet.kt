/*
 * Shows a bottom sheet where the user enters a phone number and an SMS code, asks for the code,
 * accepts the terms and submits the binding. BindPhoneBottomSheet builds only the sheet frame and
 * the close icon, and passes every callback on to BindPhoneContent, which holds all input state. A
 * code request goes out through onSendSmsCode. Its result callback clears the sending flag and, on
 * success, starts a 60-second countdown that a LaunchedEffect ticks down. A submission calls
 * onBindSubmit and then onDismiss, either straight from the bind button when the agreement box is
 * ticked or from the confirm button of the agreement dialog.
 */
package com.evdanex.roadtravel.ui.components.bindphone

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evdanex.roadtravel.R
import com.evdanex.roadtravel.ui.theme.LoginTextGray
import kotlinx.coroutines.delay

/**
 * 绑定手机号底部弹窗，默认完全展开
 * @param onUserAgreementClick 点击用户协议回调
 * @param onPrivacyPolicyClick 点击隐私政策回调
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BindPhoneBottomSheet(
    onDismiss: () -> Unit,
    onBindSubmit: (phone: String, sms: String) -> Unit,
    onSendSmsCode: (phone: String, onResult: (success: Boolean) -> Unit) -> Unit,
    onInputChange: (String) -> Unit = {},
    onUserAgreementClick: () -> Unit = {},
    onPrivacyPolicyClick: () -> Unit = {},
) {
    // skipPartiallyExpanded = true makes the sheet open straight to full height instead of
    // stopping half way. Because the container is transparent and there is no drag handle, the
    // only visible surface is the white Column below.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color.Transparent,
        tonalElevation = 0.dp,
        dragHandle = null,
    ) {
        // The Box stacks the white card and the close icon. navigationBarsPadding keeps the card
        // above the system navigation bar.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding(),
            contentAlignment = Alignment.BottomCenter
        ) {
            // The 47 dp top padding leaves a transparent band above the white card, and the 32 dp
            // close icon, aligned TopCenter in the Box, sits in that band instead of over the
            // title.
            Column(
                modifier = Modifier
                    .padding(top = 47.dp)
                    .fillMaxWidth()
                    .background(
                        color = Color.White,
                        shape = RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp)
                    )
            ) {
                // The callbacks are passed by position, so their order must match
                // BindPhoneContent's parameter list exactly, or, for example, the two agreement
                // links would swap.
                BindPhoneContent(onDismiss, onBindSubmit, onSendSmsCode, onInputChange, onUserAgreementClick, onPrivacyPolicyClick)
            }
            
            // 关闭图标
            Image(
                painter = painterResource(id = R.drawable.ic_close_white),
                contentDescription = "关闭",
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .size(32.dp)
                    .background(Color.Black.copy(alpha = 0.3f), CircleShape)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { onDismiss() }
                    )
                    .padding(8.dp)
            )
        }
    }
}

/**
 * The form body; its state is held with remember, so it lasts only while this composable stays in
 * composition.
 */
@Composable
 private fun BindPhoneContent(
    onDismiss: () -> Unit,
    onBindSubmit: (phone: String, sms: String) -> Unit,
    onSendSmsCode: (phone: String, onResult: (success: Boolean) -> Unit) -> Unit,
    onInputChange: (String) -> Unit = {},
    onUserAgreementClick: () -> Unit = {},
    onPrivacyPolicyClick: () -> Unit = {},
) {
    // Holds only digits, at most 11 of them, because of the filter in the phone field.
    var phone by remember { mutableStateOf("") }
    var sms by remember { mutableStateOf("") }
    // Seconds left before another code may be requested; 0 means no countdown is running.
    var loginCountdown by remember { mutableIntStateOf(0) }
    // Toggled only by the checkbox and set to true by the dialog's confirm button.
    var loginAgree by remember { mutableStateOf(false) }
    // True from the tap on the send text until onSendSmsCode calls its result callback, and
    // cleared only there, so the send text stays disabled until that callback runs.
    var isSendingSms by remember { mutableStateOf(false) }
    // Set when the bind button is tapped while the agreement box is unticked.
    var showAgreementDialog by remember { mutableStateOf(false) }
    // Lets the form scroll when its content is taller than the space left to it, for example with
    // the keyboard open.
    val scrollState = rememberScrollState()

    // Keyed on loginCountdown, so each decrement restarts the effect: from 60 it waits one second,
    // sets 59, restarts, and so on down to 0, where the effect does nothing. Leaving composition
    // cancels the pending delay.
    LaunchedEffect(loginCountdown) {
        if (loginCountdown > 0) {
            delay(1000)
            // The value is read again after the delay, so if it dropped to 0 meanwhile it is not
            // pushed below zero.
            if (loginCountdown > 0) {
                loginCountdown--
            }
        }
    }

    // Sending needs no running countdown, a complete phone number and no request in flight.
    // Because the field keeps at most 11 digits, a length of 11 means the number is complete.
    val sendSmsEnabled = loginCountdown == 0 && phone.length == 11 && !isSendingSms
    // Binding needs 11 phone digits and 4 to 6 code digits, so "1234" passes and "123" does not.
    // The agreement is checked only when the button is tapped.
    val bindEnabled = phone.length == 11 && sms.length in 4..6

    // 验证码按钮文案：发送中/倒计时/默认
    val sendSmsText = when {
        // Sending takes priority over the countdown, so while a request is in flight the text
        // shows the sending label.
        isSendingSms -> "发送中..."
        // During the countdown the label shows the seconds left, e.g. "45s" when loginCountdown is
        // 45.
        loginCountdown > 0 -> "${loginCountdown}s"
        else -> "获取验证码"
    }
    // The colour follows sendSmsEnabled, so the text looks disabled in exactly the cases where
    // taps are ignored.
    val sendSmsColor = if (sendSmsEnabled) Color(0xFF1890FF) else Color(0xFFB7B9BD)


    // 输入框统一 TextStyle
    val baseTextStyle = LocalTextStyle.current.copy(
        color = Color(0xFF333333),
        fontSize = 14.sp,
        lineHeight = 14.sp,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
        lineHeightStyle = LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Center,
            trim = LineHeightStyle.Trim.Both
        ),
    )

    // Each clickable gets its own remembered interaction source, and every clickable here passes
    // indication = null, so no ripple is drawn.
    val sendSmsInteractionSource = remember { MutableInteractionSource() }
    val agreeCheckInteractionSource = remember { MutableInteractionSource() }
    val userAgreementInteractionSource = remember { MutableInteractionSource() }
    val privacyPolicyInteractionSource = remember { MutableInteractionSource() }

    // Padding comes after verticalScroll, so the margins are part of the scrolled content and
    // scroll with it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(scrollState)
            .padding(start = 30.dp, top = 20.dp, end = 30.dp, bottom = 50.dp)
    ) {
        Text(
            text = "绑定手机",
            modifier = Modifier.fillMaxWidth(),
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp
        )
        Spacer(modifier = Modifier.height(20.dp))

        // 手机号
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Image(
                painter = painterResource(id = R.drawable.ic_phone_login),
                contentDescription = "手机号",
                modifier = Modifier.size(16.dp),
                colorFilter = ColorFilter.tint(Color(0XFF333333))
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "手机号",
                color = Color(0XFF333333),
                fontSize = 14.sp
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
        // The corner radius of 19 dp is half the 38 dp height, which gives the field a pill shape.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(38.dp)
                .background(Color(0xFFEEF8FF), RoundedCornerShape(19.dp))
                .padding(horizontal = 18.dp, vertical = 9.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Non-digits are removed before truncating, so pasting "138-0013-8000x" leaves
            // "13800138000". onInputChange receives this cleaned value.
            BasicTextField(
                value = phone,
                onValueChange = {
                    phone = it.filter { c -> c.isDigit() }.take(11)
                    onInputChange(phone)
                },
                modifier = Modifier.fillMaxSize(),
                textStyle = baseTextStyle,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Phone,
                    imeAction = ImeAction.Next
                ),
                singleLine = true
            )
            // BasicTextField draws no placeholder of its own, so a hint Text is laid over it in
            // the same Box while the field is empty, and it disappears with the first digit.
            if (phone.isEmpty()) {
                Text(
                    text = "请输入手机号",
                    modifier = Modifier.align(Alignment.CenterStart),
                    color = Color(0XFFB7B9BD),
                    fontSize = 14.sp,
                    lineHeight = 14.sp
                )
            }
        }

        Spacer(modifier = Modifier.height(20.dp))

        // 验证码
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Image(
                painter = painterResource(id = R.drawable.ic_captcha_login),
                contentDescription = "验证码",
                modifier = Modifier.size(16.dp),
                colorFilter = ColorFilter.tint(Color(0XFF333333))
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "验证码",
                color = Color(0XFF333333),
                fontSize = 14.sp
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
        // Same pill shape as the phone field, but split into the code input and the send text.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(38.dp)
                .background(Color(0xFFEEF8FF), RoundedCornerShape(19.dp))
                .padding(horizontal = 18.dp, vertical = 9.dp)
        ) {
            // The input Box takes weight 1f, so it fills whatever width the divider and the send
            // text leave.
            Row(
                modifier = Modifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 内嵌的大输入框：输入验证码
                Box(
                    modifier = Modifier
                        .weight(1f),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // The code field keeps digits only, up to 6. It calls the same onInputChange
                    // as the phone field, so the callback receives whichever field changed last.
                    BasicTextField(
                        value = sms,
                        onValueChange = { 
                            sms = it.filter { c -> c.isDigit() }.take(6)
                            onInputChange(sms)
                        },
                        modifier = Modifier.fillMaxSize(),
                        textStyle = baseTextStyle,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Done
                        ),
                        singleLine = true
                    )
                    // Same overlaid hint as the phone field, shown only while no code digit has
                    // been entered.
                    if (sms.isEmpty()) {
                        Text(
                            text = "请输入验证码",
                            modifier = Modifier.align(Alignment.CenterStart),
                            color = Color(0XFFB7B9BD),
                            fontSize = 14.sp,
                            lineHeight = 14.sp,
                        )
                    }
                }
                // 竖线
                Box(
                    modifier = Modifier
                        .width(1.dp)
                        .height(16.dp)
                        .background(Color(0XFF1890FF))
                )
                // 获取验证码：支持倒计时、发送中、默认
                Text(
                    text = sendSmsText,
                    color = sendSmsColor,
                    fontSize = 14.sp,
                    lineHeight = 14.sp,
                    modifier = Modifier
                        .padding(start = 12.dp)
                        .clickable(
                            interactionSource = sendSmsInteractionSource,
                            indication = null,
                            enabled = sendSmsEnabled,
                            onClick = {
                                if (sendSmsEnabled) {
                                    // The flag is set before the call goes out, so sendSmsEnabled
                                    // turns false at once and a second tap cannot start a second
                                    // request.
                                    isSendingSms = true
                                    // The caller reports the outcome through the lambda. The
                                    // countdown starts only on success, so after a failure the
                                    // send text is enabled again as soon as the flag clears.
                                    onSendSmsCode(phone) { success ->
                                        isSendingSms = false
                                        if (success) {
                                            // Setting 60 triggers the LaunchedEffect, which locks
                                            // the send text for 60 one-second steps.
                                            loginCountdown = 60
                                        }
                                    }
                                }
                            }
                        )
                )
            }
        }

        // The bind button's own onClick repeats the bindEnabled check and, before submitting,
        // checks the agreement.
        Spacer(modifier = Modifier.height(40.dp))
        // 绑定按钮
        Button(
            onClick = {
                if (!bindEnabled) return@Button
                if (!loginAgree) {
                    // Without the agreement, the tap only opens the dialog; nothing is submitted
                    // until the dialog is confirmed.
                    showAgreementDialog = true
                } else {
                    // onBindSubmit returns Unit, so there is no result to wait for here.
                    onBindSubmit(phone, sms)
                    // The sheet is closed right after the data is handed off, whatever happens to
                    // the submission afterwards.
                    onDismiss()
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(38.dp),
            enabled = bindEnabled,
            shape = RoundedCornerShape(24.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0XFF1890FF),
                contentColor = Color.White,
                disabledContainerColor = Color(0XFFEFEFEF),
                disabledContentColor = Color.Gray
            ),
            content = ComposableSingletonsBindPhoneBottomSheet.bindButtonText
        )
        // Space between the bind button and the agreement row.
        Spacer(modifier = Modifier.height(20.dp))

        // 协议勾选
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // A hand-drawn checkbox: a 14 dp box whose border and fill switch with loginAgree, and
            // a tap on it toggles the value.
            Box(
                modifier = Modifier
                    .size(14.dp)
                    .border(
                        1.dp,
                        if (loginAgree) Color(0XFF1890FF) else Color.Gray,
                        RoundedCornerShape(2.dp)
                    )
                    .background(
                        if (loginAgree) Color(0XFF1890FF) else Color.Transparent,
                        RoundedCornerShape(2.dp)
                    )
                    .clickable(interactionSource = agreeCheckInteractionSource, indication = null) { loginAgree = !loginAgree },
                contentAlignment = Alignment.TopStart
            ) {
                // The check mark is drawn only while the box is ticked, centred over the filled
                // square.
                if (loginAgree) {
                    Text(text = "✓", modifier = Modifier.align(Alignment.Center), color = Color.White, fontSize = 12.sp, lineHeight = 12.sp)
                }
            }
            Spacer(modifier = Modifier.width(8.dp))
            // The agreement sentence is built from separate Texts, so only the two bracketed
            // titles respond to taps.
            Text(text = "我已阅读并同意", color = LoginTextGray, fontSize = 13.sp)
            Text(
                text = "《用户协议》",
                color = Color(0XFF1890FF),
                fontSize = 13.sp,
                lineHeight = 13.sp,
                modifier = Modifier.clickable(interactionSource = userAgreementInteractionSource, indication = null) {
                    // Opening the user agreement only calls the callback and does not change
                    // loginAgree.
                    onUserAgreementClick()
                }
            )
            Text(text = "或", color = LoginTextGray, fontSize = 13.sp)
            Text(
                text = "《隐私政策》",
                color = Color(0XFF1890FF),
                fontSize = 13.sp,
                lineHeight = 13.sp,
                modifier = Modifier.clickable(interactionSource = privacyPolicyInteractionSource, indication = null) {
                    // Like the user agreement link, this only calls the callback and leaves the
                    // checkbox as it is.
                    onPrivacyPolicyClick()
                }
            )
        }
    }

    // The dialog is composed outside the scrolling Column and shows while showAgreementDialog is
    // true. Tapping outside it or pressing cancel hides it and leaves loginAgree false.
    if (showAgreementDialog) {
        // Confirming ticks the box and then submits and closes the sheet, as the bind button does.
        // The dialog opens only after bindEnabled passed, so the bindEnabled check is not repeated
        // here.
        AlertDialog(
            onDismissRequest = { showAgreementDialog = false },
            title = ComposableSingletonsBindPhoneBottomSheet.agreementTitle,
            text = ComposableSingletonsBindPhoneBottomSheet.agreementMessage,
            confirmButton = {
                TextButton(onClick = {
                    showAgreementDialog = false
                    loginAgree = true
                    onBindSubmit(phone, sms)
                    onDismiss()
                }, content = ComposableSingletonsBindPhoneBottomSheet.agreeAndBindText)
            },
            dismissButton = {
                TextButton(onClick = { showAgreementDialog = false }, content = ComposableSingletonsBindPhoneBottomSheet.cancelText)
            },
            shape = RoundedCornerShape(12.dp),
            containerColor = Color.White
        )
    }
}
