/*
 * Wraps a chat history state flow so collectors see only finished results.
 */
package com.evdanex.roadtravel.ui.activities.aichat

import com.evdanex.roadtravel.basiclibrary.mvvm.state.UiState
import com.evdanex.roadtravel.ui.activities.aichat.models.ChatHistoryData

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.filter

class HistoryLoadedFilter(private val upstream: Flow<UiState<ChatHistoryData>>) :
    Flow<UiState<ChatHistoryData>> {
    override suspend fun collect(collector: FlowCollector<UiState<ChatHistoryData>>) {
        // Drops every state except Success and Error; those pass in upstream order, and each
        // collect call starts a fresh upstream collection.
        upstream.filter { it is UiState.Success || it is UiState.Error }.collect(collector)
    }
}
