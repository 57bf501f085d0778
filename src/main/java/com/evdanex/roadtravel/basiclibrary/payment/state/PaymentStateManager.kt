/*
 * Keeps one process-wide payment state and exposes it both as a StateFlow and through query
 * methods. updateState and restoreStateSnapshot are the only writers. updateState ignores a state
 * equal to the current one; otherwise it publishes the new value, appends it to a capped history
 * and calls each registered listener with the old and new states. The history list is guarded by
 * its own lock, and listeners sit in a copy-on-write list, so each notification pass walks a fixed
 * copy.
 */
package com.evdanex.roadtravel.basiclibrary.payment.state

import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.payment.core.PaymentStateListener
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentState
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentStatus
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object PaymentStateManager {
    private const val TAG = "PaymentStateManager %s"
    
    // 状态流
    private val _currentState = MutableStateFlow(PaymentState.idle())
    /**
     * Read-only view for collectors; it reflects writes from both updateState and
     * restoreStateSnapshot.
     */
    val currentState: StateFlow<PaymentState> = _currentState.asStateFlow()

    // 状态历史记录
    private val stateHistory = mutableListOf<PaymentState>()
    /**
     * With the cap at 50, adding a 51st entry drops the oldest one.
     */
    private val maxHistorySize = 50

    // 状态监听器管理
    private val stateListeners = CopyOnWriteArrayList<PaymentStateListener>()

    /**
     * 更新支付状态
     */
    fun updateState(newState: PaymentState) {
        val oldState = _currentState.value
        // A state that equals the current one, by PaymentState's equals, adds no history entry,
        // calls no listener and logs nothing.
        if (oldState != newState) {
            // 更新状态
            _currentState.value = newState
            
            // 添加到历史记录
            addToHistory(newState)
            
            // 通知状态监听器
            notifyStateListeners(oldState, newState)
            
            LogManager.d(TAG, "支付状态变化: ${oldState.status} -> ${newState.status}")
        }
    }

    /**
     * 获取当前状态
     */
    fun getCurrentState(): PaymentState = _currentState.value

    /**
     * 检查是否正在支付中
     */
    fun isPaymentInProgress(): Boolean {
        val status = _currentState.value.status
        // Only these four statuses count as in progress; every other status returns false.
        return status in listOf(
            PaymentStatus.INITIALIZING,
            PaymentStatus.PREPARING,
            PaymentStatus.PAYING,
            PaymentStatus.PROCESSING
        )
    }

    /**
     * 检查是否可以开始新的支付
     */
    fun canStartNewPayment(): Boolean {
        val status = _currentState.value.status
        // Only these four statuses allow a new payment, so an in-progress status blocks one.
        return status in listOf(
            PaymentStatus.IDLE,
            PaymentStatus.SUCCESS,
            PaymentStatus.CANCELLED,
            PaymentStatus.FAILED
        )
    }

    /**
     * 检查是否可以重试支付
     */
    fun canRetryPayment(): Boolean {
        // Retry is decided by the current state's own canRetry flag, separately from
        // canStartNewPayment.
        return _currentState.value.canRetry
    }

    /**
     * 重置状态为空闲
     */
    fun resetToIdle() {
        // This goes through updateState, so an already idle state triggers no listeners, but the
        // reset log line below still runs.
        updateState(PaymentState.idle())
        LogManager.d(TAG, "支付状态已重置为空闲")
    }

    /**
     * 添加状态监听器
     */
    fun addStateListener(listener: PaymentStateListener) {
        // A listener that equals one already registered is not added again.
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener)
            LogManager.d(TAG, "添加状态监听器，当前监听器数量: ${stateListeners.size}")
        }
    }

    /**
     * 移除状态监听器
     */
    fun removeStateListener(listener: PaymentStateListener) {
        if (stateListeners.remove(listener)) {
            LogManager.d(TAG, "移除状态监听器，当前监听器数量: ${stateListeners.size}")
        }
    }

    /**
     * 清除所有状态监听器
     */
    fun clearStateListeners() {
        val count = stateListeners.size
        stateListeners.clear()
        LogManager.d(TAG, "清除所有状态监听器，共清除: $count 个")
    }

    /**
     * 获取状态历史记录
     */
    fun getStateHistory(limit: Int = 10): List<PaymentState> {
        // Returns the newest entries, oldest first; a limit above the size returns everything, and
        // a negative limit makes takeLast throw IllegalArgumentException.
        return synchronized(stateHistory) { stateHistory.takeLast(limit) }
    }

    /**
     * 清除状态历史记录
     */
    fun clearStateHistory() {
        synchronized(stateHistory) { stateHistory.clear() }
        LogManager.d(TAG, "状态历史记录已清除")
    }

    /**
     * 获取状态统计信息
     */
    fun getStateStatistics(): PaymentStateStatistics {
        // Counting runs on a copy so the lock is held only for the copy. For history IDLE, PAYING,
        // SUCCESS, IDLE this gives a total of 4 with IDLE=2, PAYING=1, SUCCESS=1.
        val history = synchronized(stateHistory) { stateHistory.toList() }
        val totalStates = history.size
        val statusCounts = mutableMapOf<PaymentStatus, Int>()
        
        history.forEach { state ->
            statusCounts[state.status] = statusCounts.getOrDefault(state.status, 0) + 1
        }

        return PaymentStateStatistics(
            totalStateChanges = totalStates,
            statusCounts = statusCounts,
            currentStatus = _currentState.value.status,
            lastUpdateTime = System.currentTimeMillis()
        )
    }

    /**
     * 添加到历史记录
     */
    private fun addToHistory(state: PaymentState) {
        synchronized(stateHistory) {
            stateHistory.add(state)
            
            // 保持历史记录大小
            if (stateHistory.size > maxHistorySize) {
                stateHistory.removeAt(0)
            }
        }
    }

    /**
     * 通知状态监听器
     */
    private fun notifyStateListeners(oldState: PaymentState, newState: PaymentState) {
        // Listeners run on the caller's thread after the flow already holds the new value; one
        // listener's exception is logged and the rest still run.
        stateListeners.forEach { listener ->
            try {
                listener.onStateChanged(oldState, newState)
            } catch (e: Exception) {
                LogManager.e(TAG, "状态监听器回调异常", e)
            }
        }
    }

    /**
     * 创建状态快照
     */
    fun createStateSnapshot(): PaymentStateSnapshot {
        return PaymentStateSnapshot(
            currentState = _currentState.value,
            stateHistory = synchronized(stateHistory) { stateHistory.toList() },
            listenerCount = stateListeners.size,
            timestamp = System.currentTimeMillis()
        )
    }

    /**
     * 恢复状态快照
     */
    fun restoreStateSnapshot(snapshot: PaymentStateSnapshot) {
        // This skips updateState, so listeners are not called. The history is replaced whole and
        // not trimmed, so a restored list over 50 loses only one entry per later add.
        _currentState.value = snapshot.currentState
        synchronized(stateHistory) {
            stateHistory.clear()
            stateHistory.addAll(snapshot.stateHistory)
        }
        
        LogManager.d(TAG, "状态快照已恢复")
    }
}
