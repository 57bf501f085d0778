/*
 * Carries starting prompts plus logo and slogan strings for a chat.
 */
package com.evdanex.roadtravel.ui.activities.aichat.models

data class InitChatData(
    val prompts: List<String>,
    val logo: String,
    val slogan: String,
)
