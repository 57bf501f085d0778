/*
 * Holds the current connection state in a StateFlow, starting at DISCONNECTED. On each real change
 * it adds a timestamped record to a bounded history and calls the registered listeners
 * synchronously on the caller's thread. updateState is the only writer, and it accepts any pair of
 * states without asking WebSocketStateValidator.
 */
package com.evdanex.roadtravel.basiclibrary.network.websocket

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * WebSocket状态管理器
 * 使用StateFlow管理连接状态变化
 */
class WebSocketStateManager {
    
    private val _currentState = MutableStateFlow(WebSocketState.DISCONNECTED)
    
    /**
     * 当前状态流
     */
    val currentState: StateFlow<WebSocketState> = _currentState.asStateFlow()
    
    /**
     * 获取当前状态（同步）
     */
    fun getCurrentState(): WebSocketState {
        return _currentState.value
    }
    
    // 状态监听器列表
    private val stateListeners = CopyOnWriteArrayList<WebSocketStateListener>()
    
    // 状态历史记录
    private val stateHistory = mutableListOf<StateChangeRecord>()
    /**
     * With a cap of 50, adding the 51st record removes the oldest one, so the history never holds
     * more than 50 entries.
     */
    private val maxHistorySize = 50
    
    /**
     * 更新状态
     */
    fun updateState(newState: WebSocketState, reason: String? = null) {
        val oldState = _currentState.value
        
        // Setting the state it already has does nothing: no history record and no callbacks.
        if (oldState != newState) {
            _currentState.value = newState
            
            // 记录状态变化
            recordStateChange(oldState, newState, reason)
            
            // 通知监听器
            notifyStateListeners(oldState, newState)
        }
    }
    
    /**
     * 添加状态监听器
     */
    fun addStateListener(listener: WebSocketStateListener) {
        stateListeners.add(listener)
    }
    
    /**
     * 移除状态监听器
     */
    fun removeStateListener(listener: WebSocketStateListener) {
        stateListeners.remove(listener)
    }
    
    /**
     * 清除所有监听器
     */
    fun clearStateListeners() {
        stateListeners.clear()
    }
    
    /**
     * 获取状态历史
     */
    fun getStateHistory(): List<StateChangeRecord> {
        return stateHistory.toList()
    }
    
    /**
     * 清除状态历史
     */
    fun clearStateHistory() {
        stateHistory.clear()
    }
    
    /**
     * 重置状态
     */
    fun reset() {
        // The state change runs before the listeners are cleared, so the current listeners still
        // hear the switch to DISCONNECTED; its history record is then wiped with the rest.
        updateState(WebSocketState.DISCONNECTED, "状态管理器重置")
        clearStateListeners()
        clearStateHistory()
    }
    
    /**
     * 记录状态变化
     */
    private fun recordStateChange(oldState: WebSocketState, newState: WebSocketState, reason: String?) {
        val record = StateChangeRecord(
            timestamp = System.currentTimeMillis(),
            fromState = oldState,
            toState = newState,
            reason = reason
        )
        
        stateHistory.add(record)
        
        // 限制历史记录大小
        if (stateHistory.size > maxHistorySize) {
            stateHistory.removeAt(0)
        }
    }
    
    /**
     * 通知状态监听器
     */
    private fun notifyStateListeners(oldState: WebSocketState, newState: WebSocketState) {
        // CopyOnWriteArrayList iterates over a snapshot, so a listener may remove itself inside
        // its callback. An exception from one listener is printed, and the remaining listeners are
        // still notified.
        stateListeners.forEach { listener ->
            try {
                listener.onStateChanged(oldState, newState)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
