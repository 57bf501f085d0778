/*
 * Copies the user ID to the Compose clipboard as plain text, then shows a short toast only when
 * the context is a ComponentActivity.
 */
package com.evdanex.roadtravel.ui.fragments.profile

import android.content.ClipData
import android.content.Context
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

/**
 * Copie l'ID utilisateur dans le presse-papier et affiche un message
 */
suspend fun copyUserIdToClipboard(
    userId: String,
    clipboardManager: Clipboard,
    context: Context
) {
    val clip = ClipData.newPlainText("", userId)
    val clipEntry = ClipEntry(clip)
    // This call suspends, so the toast below appears only after the clipboard has taken the entry.
    clipboardManager.setClipEntry(clipEntry)

    (context as? ComponentActivity)?.let { activity ->
        Toast.makeText(activity, "用户ID已复制到剪切板", Toast.LENGTH_SHORT).show()
    }
}
