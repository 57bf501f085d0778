/*
 * A Compose effect disposal result whose dispose step releases nothing.
 */
package com.evdanex.roadtravel.ui.activities.aichat.components

import androidx.compose.runtime.DisposableEffectResult

class ChatListDisposeEffect : DisposableEffectResult {
    override fun dispose() {
        // Nothing to release
    }
}
