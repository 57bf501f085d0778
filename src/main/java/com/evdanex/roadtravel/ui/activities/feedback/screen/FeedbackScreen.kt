/*
 * Renders a feedback form with a title bar, a label with a character counter, a text box capped at
 * 500 characters, and a full-width submit button. The typed text lives only in this composable's
 * local state. The caller receives it once, trimmed, through onSubmit, and controls the busy phase
 * through isSubmitting, which disables the button and swaps its label. The caller is left to clear
 * or close the form afterwards, because the text is not reset here.
 */
package com.evdanex.roadtravel.ui.activities.feedback.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evdanex.roadtravel.ui.components.titlebar.TitleBar

@Composable
fun FeedbackScreen(
    onBack: () -> Unit = {},
    onSubmit: (String) -> Unit = {},
    isSubmitting: Boolean = false
) {
    // remember keeps the draft across recompositions. Every counter, placeholder and enablement
    // check below reads this one value.
    var feedbackText by remember { mutableStateOf("") }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp)
    ) {

        // The bar is transparent so the screen background shows through, and its left arrow hands
        // control straight back to the caller through onBack.
        TitleBar(
            title = "意见反馈",
            containerColor = Color.Transparent,
            leftIcon = Icons.AutoMirrored.Filled.ArrowBack,
            onLeftIconClick = onBack
        )
        Spacer(modifier = Modifier.height(24.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom
        ) {
            Text(
                text = "请输入您的意见或建议",
                color = Color(0xFF333333),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
            // Shows the current length against the cap, for example 37/500 after typing 37
            // characters.
            Text(
                text = "${feedbackText.length}/500",
                color = if (feedbackText.length > 500) Color(0xFFFF4D4F) else Color(0xFF999999),
                fontSize = 12.sp
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp)
                .background(Color(0xFFF8F9FA), RoundedCornerShape(8.dp))
                .padding(12.dp),
            contentAlignment = Alignment.TopStart
        ) {
            BasicTextField(
                value = feedbackText,
                onValueChange = { text ->
                    if (text.length <= 500) {
                        // An edit is accepted only when the whole new value is at most 500
                        // characters. If pasting makes the text 600 characters, the paste is
                        // dropped and the previous text is kept; it is not cut down to 500.
                        feedbackText = text
                    }
                },
                modifier = Modifier.fillMaxSize(),
                textStyle = TextStyle(
                    color = Color(0xFF333333),
                    fontSize = 14.sp,
                    lineHeight = 20.sp
                ),
                maxLines = 5,
                decorationBox = { innerTextField ->
                    if (feedbackText.isEmpty()) {
                        // The hint is drawn only while the draft is empty. It is placed before
                        // innerTextField so the cursor and input sit on top of it in the same box.
                        Text(
                            text = "请详细描述您遇到的问题或建议，我们会认真对待每一条反馈...",
                            color = Color(0xFF999999),
                            fontSize = 14.sp,
                            lineHeight = 20.sp
                        )
                    }
                    innerTextField()
                }
            )
        }

        Spacer(modifier = Modifier.height(32.dp))
        // Whitespace-only input such as three spaces trims to empty, so the button stays disabled.
        // It is also disabled while a submission is in flight, which blocks a second send.
        val canSubmit = feedbackText.trim().isNotEmpty() && !isSubmitting
        Button(
            onClick = {
                if (feedbackText.trim().isNotEmpty()) {
                    // The click handler checks for empty text again and passes the trimmed string.
                    // Leading and trailing spaces never reach the caller.
                    onSubmit(feedbackText.trim())
                }
            },
            enabled = canSubmit,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF1890FF),
                contentColor = Color.White,
                disabledContainerColor = Color(0xFFEFEFEF),
                disabledContentColor = Color(0xFF999999)
            ),
            shape = RoundedCornerShape(24.dp)
        ) {
            // The label depends only on isSubmitting, so it changes back only when the caller
            // resets that flag.
            Text(
                text = if (isSubmitting) "提交中..." else "提交反馈",
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
        }
        // The weighted spacer takes up the Column's leftover height, which keeps the form pinned
        // to the top of the screen.
        Spacer(modifier = Modifier.weight(1f))
    }
}
