package com.evdanex.roadtravel.ui.activities.login.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.evdanex.roadtravel.R
import com.evdanex.roadtravel.ui.activities.login.LoginActivity

/**
 * Modal registration sheet: the form callbacks and activity are only passed through to
 * RegisterContent, while this function lays out the card and the close button above it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegisterBottomSheet(
    onDismiss: () -> Unit,
    onRegisterSubmit: (
        mobilePhone: String,
        authCode: String,
        password: String,
        nickName: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) -> Unit,
    onSendSmsCode: (mobilePhone: String, callback: (success: Boolean) -> Unit) -> Unit,
    activity: LoginActivity
) {
    // Skipping the partial state opens the sheet fully expanded, so the form never shows
    // half-hidden.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The sheet's own surface is transparent, flat and handle-free, so only the white card and the
    // floating close button are visible over the scrim.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color.Transparent,
        tonalElevation = 0.dp,
        dragHandle = null
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding(),
            contentAlignment = Alignment.BottomCenter
        ) {
            // The 47dp top padding holds the 32dp close button, leaving a 15dp gap above the card.
            Column(
                modifier = Modifier
                    .padding(top = 47.dp)  // 留出顶部空间放置关闭按钮
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                RegisterContent(
                    onDismiss = onDismiss,
                    onRegisterSubmit = onRegisterSubmit,
                    onSendSmsCode = onSendSmsCode,
                    activity = activity
                )
            }
            val closeInteractionSource = remember { MutableInteractionSource() }
            // Padding comes after clickable, so the whole 32dp circle is tappable while the icon
            // draws at 16dp (32 − 2×8).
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
