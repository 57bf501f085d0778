/*
 * Renders one lazy-list chat row per index, highlighting the row whose context id equals the
 * current conversation and passing its id and title on click.
 */
package com.evdanex.roadtravel.ui.activities.aichat.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.evdanex.roadtravel.ui.activities.aichat.models.ListData

class ChatListItemContent(
    private val items: List<*>,
    private val currentConversationId: String,
    private val onConversationSelect: (String, String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every element must be ListData, or this cast throws; an out-of-range index also throws.
        val item = items[index] as ListData
        ChatListItem(
            chat = item,
            isSelected = item.contextId == currentConversationId,
            onClick = {
                onConversationSelect(item.contextId, item.title)
            }
        )
    }
}
