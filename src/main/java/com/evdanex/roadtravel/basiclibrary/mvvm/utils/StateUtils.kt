/*
 * Provides helpers for state held in StateFlow, Compose State, UiState and Resource. Factory
 * functions create MutableStateFlows with a starting value, and extension updaters apply a lambda
 * to the current value. Combiners merge two or three StateFlows into one Flow. The Compose helpers
 * remember derived values and log state changes through LaunchedEffect. Validators log Success
 * states whose data is null and Error states whose message is empty. StateCache (a key map whose
 * entries expire) and StateHistory (a bounded list of snapshots) each keep their state in a plain
 * mutable collection owned by their own instance.
 */
package com.evdanex.roadtravel.basiclibrary.mvvm.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.state.Resource
import com.evdanex.roadtravel.basiclibrary.mvvm.state.UiState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * 状态管理工具类
 * 提供StateFlow和UiState的创建、转换和管理功能
 */
object StateUtils {
    
    private const val TAG = "StateUtils"
    
    // ==================== StateFlow创建工具 ====================
    
    /**
     * 创建StateFlow
     * @param initialValue 初始值
     * @return MutableStateFlow实例
     */
    fun <T> createStateFlow(initialValue: T): MutableStateFlow<T> {
        return MutableStateFlow(initialValue)
    }
    
    /**
     * 创建UiState StateFlow
     * @param initialState 初始状态
     * @return MutableStateFlow<UiState<T>> 实例
     */
    fun <T> createUiStateFlow(initialState: UiState<T> = UiState.Idle): MutableStateFlow<UiState<T>> {
        return MutableStateFlow(initialState)
    }
    
    /**
     * 创建Resource StateFlow
     * @return MutableStateFlow<Resource<T>> 实例
     */
    fun <T> createResourceFlow(): MutableStateFlow<Resource<T>> {
        // Resource flows always start as Loading, so a collector sees a loading value before any
        // real result is assigned.
        return MutableStateFlow(Resource.Loading())
    }
    
    // ==================== StateFlow操作工具 ====================
    
    /**
     * 安全地更新StateFlow
     * @param update 更新函数
     */
    fun <T> MutableStateFlow<T>.safeUpdate(update: (T) -> T) {
        // If update throws, the assignment never runs: the flow keeps its previous value and the
        // exception is only logged, not rethrown to the caller.
        try {
            this.value = update(this.value)
        } catch (e: Exception) {
            LogManager.e(e, "[%s] StateFlow更新失败", TAG)
        }
    }
    
    /**
     * 条件更新StateFlow
     * @param condition 更新条件
     * @param update 更新函数
     */
    fun <T> MutableStateFlow<T>.updateIf(condition: (T) -> Boolean, update: (T) -> T) {
        // The condition sees this snapshot, but safeUpdate reads value again, so update gets
        // whatever value is current when it runs.
        val currentValue = this.value
        if (condition(currentValue)) {
            safeUpdate(update)
        }
    }
    
    /**
     * 合并多个StateFlow
     * @param flow1 第一个StateFlow
     * @param flow2 第二个StateFlow
     * @param transform 转换函数
     * @return Flow<R> 合并后的Flow
     */
    fun <T1, T2, R> combineStates(
        flow1: StateFlow<T1>,
        flow2: StateFlow<T2>,
        transform: (T1, T2) -> R
    ): Flow<R> {
        // A StateFlow always holds a value, so collecting this emits the current pair at once and
        // then again on every change of either source.
        return combine(flow1, flow2, transform)
    }
    
    /**
     * 合并多个StateFlow（三个参数）
     * @param flow1 第一个StateFlow
     * @param flow2 第二个StateFlow
     * @param flow3 第三个StateFlow
     * @param transform 转换函数
     * @return Flow<R> 合并后的Flow
     */
    fun <T1, T2, T3, R> combineStates(
        flow1: StateFlow<T1>,
        flow2: StateFlow<T2>,
        flow3: StateFlow<T3>,
        transform: (T1, T2, T3) -> R
    ): Flow<R> {
        return combine(flow1, flow2, flow3, transform)
    }
    
    // ==================== UiState操作工具 ====================
    
    /**
     * 合并两个UiState StateFlow
     * @param flow1 第一个状态Flow
     * @param flow2 第二个状态Flow
     * @param transform 转换函数
     * @return Flow<UiState<R>> 合并后的状态Flow
     */
    fun <T1, T2, R> combineUiStates(
        flow1: StateFlow<UiState<T1>>,
        flow2: StateFlow<UiState<T2>>,
        transform: (T1, T2) -> R
    ): Flow<UiState<R>> {
        return combine(flow1, flow2) { state1, state2 ->
            MVVMUtils.combineUiStates(state1, state2, transform)
        }
    }
    
    // ==================== Compose工具 ====================
    
    /**
     * 创建派生状态，避免不必要的重组
     * @param state 源状态
     * @param transform 转换函数
     * @return 派生状态
     */
    @Composable
    fun <T, R> rememberDerivedState(
        state: State<T>,
        transform: (T) -> R
    ): State<R> {
        // Keyed only on the State object, so a new transform lambda passed with the same state is
        // ignored until a different State instance arrives. derivedStateOf recomputes when
        // state.value changes, and readers are notified only when the computed result changes.
        return remember(state) {
            derivedStateOf { transform(state.value) }
        }
    }
    
    /**
     * 记住UI状态处理器
     * @param uiState UI状态
     * @return 状态处理器
     */
    @Composable
    fun <T> rememberUiStateProcessor(uiState: UiState<T>): UiStateProcessor<T> {
        // A new processor is built only when uiState differs by equals. The getters read the
        // wrapped state on each access, so remembering only saves the allocation.
        return remember(uiState) {
            UiStateProcessor(uiState)
        }
    }
    
    /**
     * UI状态处理器
     */
    class UiStateProcessor<T>(private val uiState: UiState<T>) {
        val isLoading: Boolean get() = uiState is UiState.Loading
        val isSuccess: Boolean get() = uiState is UiState.Success
        val isError: Boolean get() = uiState is UiState.Error
        val isEmpty: Boolean get() = uiState is UiState.Empty
        val isIdle: Boolean get() = uiState is UiState.Idle
        
        /**
         * Only Success yields data; every other state yields null, so null here cannot tell "not
         * Success" apart from "Success with null data".
         */
        val data: T? get() = if (uiState is UiState.Success) uiState.data else null
        /**
         * For states other than Error this returns an empty string, not null.
         */
        val errorMessage: String get() = if (uiState is UiState.Error) uiState.message else ""
        val exception: Throwable? get() = if (uiState is UiState.Error) uiState.exception else null
    }
    
    // ==================== 状态验证工具 ====================
    
    /**
     * 验证状态的完整性和有效性
     * @param state UI状态
     * @param tag 验证标签
     * @return 验证结果
     */
    fun <T> validateUiState(state: UiState<T>, tag: String = "UiState"): Boolean {
        return when (state) {
            is UiState.Success -> {
                // T may be a nullable type, so UiState.Success(null) compiles but fails here: it
                // logs a warning and returns false.
                val isValid = state.data != null
                if (!isValid) {
                    LogManager.w("[%s] Success状态但数据为null", tag)
                }
                isValid
            }
            is UiState.Error -> {
                val isValid = state.message.isNotEmpty()
                if (!isValid) {
                    LogManager.w("[%s] Error状态但消息为空", tag)
                }
                isValid
            }
            else -> true
        }
    }
    
    /**
     * 验证Resource状态的完整性和有效性
     * @param resource 资源状态
     * @param tag 验证标签
     * @return 验证结果
     */
    fun <T> validateResource(resource: Resource<T>, tag: String = "Resource"): Boolean {
        return when (resource) {
            is Resource.Success -> {
                val isValid = resource.data != null
                if (!isValid) {
                    LogManager.w("[%s] Success状态但数据为null", tag)
                }
                isValid
            }
            is Resource.Error -> {
                val isValid = resource.message.isNotEmpty()
                if (!isValid) {
                    LogManager.w("[%s] Error状态但消息为空", tag)
                }
                isValid
            }
            else -> true
        }
    }
    
    // ==================== 状态去重和缓存 ====================
    
    /**
     * 创建去重的Flow，避免重复的状态发射
     * @param flow 源Flow
     * @param tag 标签
     * @return 去重后的Flow
     */
    fun <T> createDistinctFlowWithLogging(flow: Flow<T>, tag: String): Flow<T> {
        // The comparator returns true when the two values are equal, which makes
        // distinctUntilChanged drop the new value. Only values that pass are logged. The first
        // value is emitted without a log line because there is no old value to compare.
        return flow.distinctUntilChanged { old, new ->
            val isDifferent = old != new
            if (isDifferent) {
                LogManager.d("[%s] 状态变化: %s -> %s", tag, old, new)
            }
            !isDifferent
        }
    }
    
    // ==================== 调试工具 ====================
    
    /**
     * 状态变化监听器
     * @param state 状态
     * @param tag 标签
     * @param onStateChange 状态变化回调
     */
    @Composable
    fun <T> StateChangeListener(
        state: State<T>,
        tag: String = "State",
        onStateChange: ((T) -> Unit)? = null
    ) {
        val currentValue = state.value
        // The effect restarts only when the read value changes by equals. It also runs once on
        // first composition, so the initial value is logged and passed to onStateChange as well.
        LaunchedEffect(currentValue) {
            LogManager.d("[%s] 状态变化: %s", tag, currentValue)
            onStateChange?.invoke(currentValue)
        }
    }
    
    /**
     * UI状态变化监听器
     * @param uiState UI状态
     * @param tag 标签
     */
    @Composable
    fun <T> UiStateChangeListener(
        uiState: UiState<T>,
        tag: String = "UiState"
    ) {
        // Restarts whenever a different uiState arrives, including the first composition. Success
        // logs no data, while the other states that carry a message log it.
        LaunchedEffect(uiState) {
            when (uiState) {
                is UiState.Idle -> LogManager.d("[%s] 进入空闲状态", tag)
                is UiState.Loading -> LogManager.d("[%s] 进入加载状态: %s", tag, uiState.message)
                is UiState.Success -> LogManager.d("[%s] 进入成功状态", tag)
                is UiState.Error -> LogManager.d("[%s] 进入错误状态: %s", tag, uiState.message)
                is UiState.Empty -> LogManager.d("[%s] 进入空数据状态: %s", tag, uiState.message)
            }
        }
    }
    
    /**
     * 性能监控器
     * @param state 状态
     * @param tag 标签
     */
    @Composable
    fun <T> PerformanceMonitor(
        state: State<T>,
        tag: String = "Performance"
    ) {
        // The start time is taken at first composition, so the first logged interval is the time
        // from composition to the first effect run. For example, a value change 1200 ms later logs
        // 1200ms. The variable is read only inside the effect, so writing it does not trigger
        // recomposition.
        var lastUpdateTime by remember { mutableStateOf(System.currentTimeMillis()) }
        
        LaunchedEffect(state.value) {
            val currentTime = System.currentTimeMillis()
            val timeDiff = currentTime - lastUpdateTime
            LogManager.d("[%s] 状态更新间隔: %dms", tag, timeDiff)
            lastUpdateTime = currentTime
        }
    }
    
    // ==================== 状态缓存管理 ====================
    
    /**
     * 状态缓存管理器
     */
    class StateCache<K, V> {
        /**
         * Expired entries stay in the map until get touches that key or cleanExpired runs.
         */
        private val cache = mutableMapOf<K, CacheEntry<V>>()
        /**
         * 300000 ms is 5 minutes.
         */
        private val defaultTtl = 300000L // 5分钟默认TTL
        
        data class CacheEntry<V>(
            val value: V,
            val timestamp: Long,
            val ttl: Long
        ) {
            /**
             * The comparison is strict, so an entry with ttl 1000 is still returned exactly 1000
             * ms after it was stored and expires at 1001 ms.
             */
            fun isExpired(): Boolean = System.currentTimeMillis() - timestamp > ttl
        }
        
        /**
         * 存入缓存
         * @param key 键
         * @param value 值
         * @param ttl 存活时间（毫秒），不传则使用默认值
         */
        fun put(key: K, value: V, ttl: Long = defaultTtl) {
            // Putting an existing key replaces its value and restarts its timer with the new ttl.
            cache[key] = CacheEntry(value, System.currentTimeMillis(), ttl)
        }
        
        /**
         * 从缓存获取
         * @param key 键
         * @return 值，如果不存在或已过期返回null
         */
        fun get(key: K): V? {
            val entry = cache[key] ?: return null
            return if (entry.isExpired()) {
                // Expiry is checked lazily on read, and the stale entry is deleted here.
                cache.remove(key)
                null
            } else {
                entry.value
            }
        }
        
        /**
         * 从缓存移除
         * @param key 键
         * @return 移除的值，如果不存在返回null
         */
        fun remove(key: K): V? {
            // Expiry is not checked here, so an entry that has expired but not been cleaned is
            // still returned.
            return cache.remove(key)?.value
        }
        
        /**
         * 清空缓存
         */
        fun clear() {
            cache.clear()
        }
        
        /**
         * 清理过期缓存
         */
        fun cleanExpired() {
            // filterValues builds a separate map, so removing keys does not change the collection
            // being iterated. size() counts expired entries until this runs.
            val expiredKeys = cache.filterValues { it.isExpired() }.keys
            expiredKeys.forEach { cache.remove(it) }
        }
        
        /**
         * 获取缓存大小
         */
        fun size(): Int = cache.size
    }
    
    // ==================== 状态历史管理 ====================
    
    /**
     * 状态历史管理器
     */
    class StateHistory<T>(private val maxSize: Int = 10) {
        /**
         * The oldest snapshot is at index 0 and the newest is at the end.
         */
        private val history = mutableListOf<StateSnapshot<T>>()
        
        /**
         * 添加状态快照
         * @param value 状态值
         */
        fun addSnapshot(value: T) {
            // When the list is full, the oldest snapshot is dropped first. For example, with
            // maxSize 3 and snapshots A, B, C, adding D leaves B, C, D.
            if (history.size >= maxSize) {
                history.removeAt(0)
            }
            // Each snapshot records the current time and keeps the default version 1, because no
            // version is passed here.
            history.add(StateSnapshot(value))
        }
        
        /**
         * 获取最新状态
         */
        fun getLatest(): StateSnapshot<T>? = history.lastOrNull()
        
        /**
         * 获取前一个状态
         */
        fun getPrevious(): StateSnapshot<T>? {
            // Returns the second-to-last snapshot, for example B when the history is A, B, C.
            return if (history.size >= 2) history[history.size - 2] else null
        }
        
        /**
         * 获取历史记录
         */
        fun getHistory(): List<StateSnapshot<T>> = history.toList()
        
        /**
         * 检查是否可以撤销
         */
        fun canUndo(): Boolean = history.size > 1
        
        /**
         * 撤销到前一个状态
         */
        fun undo(): StateSnapshot<T>? {
            // Undo never removes the only remaining snapshot. The removed snapshot is discarded,
            // so undo cannot be reversed.
            if (canUndo()) {
                history.removeAt(history.size - 1)
                return getLatest()
            }
            return null
        }
        
        /**
         * 清空历史
         */
        fun clear() {
            history.clear()
        }
        
        /**
         * 获取历史大小
         */
        fun size(): Int = history.size
    }
    
    /**
     * 状态快照
     */
    data class StateSnapshot<T>(
        val value: T,
        val timestamp: Long = System.currentTimeMillis(),
        val version: Int = 1
    )
}

/**
 * 状态扩展工具类
 * 
 * 提供关于[UiState]的扩展函数，用于简化状态转换和处理
 * 包含日志记录功能，便于调试和跟踪
 * 
 * 主要功能：
 * 1. 状态过滤和映射
 * 2. 带日志的状态变化检测
 * 3. 状态转换和处理
 * 
 * @see UiState 通用状态接口
 */

/**
 * 状态过滤扩展函数
 * 过滤掉重复的状态
 */
fun <T> Flow<T>.distinctUntilChangedWithLogging(tag: String): Flow<T> {
    // The comparator returns true when the values are equal, and distinctUntilChanged then
    // suppresses the new value. Only values that differ are logged and forwarded.
    return this.distinctUntilChanged { old, new ->
        val isEqual = old == new
        if (!isEqual) {
            // 输出状态变化日志
            LogManager.d("[%s] 状态变化: %s -> %s", tag, old, new)
        }
        isEqual
    }
}

/**
 * 状态转换扩展函数
 * 将数据类型为T的状态转换为数据类型为R的状态
 */
fun <T, R> Flow<UiState<T>>.mapUiStateData(transform: (T) -> R): Flow<UiState<R>> {
    // transform runs only for Success, and its message is carried over. The other states are
    // rebuilt with the same fields under the new type parameter. An exception thrown by transform
    // propagates to the collector of the flow.
    return this.map { state ->
        when (state) {
            is UiState.Success -> UiState.Success(transform(state.data), state.message)
            is UiState.Loading -> UiState.Loading(state.message)
            is UiState.Error -> UiState.Error(
                exception = state.exception,
                message = state.message,
                code = state.code
            )
            is UiState.Empty -> UiState.Empty(state.message)
            is UiState.Idle -> UiState.Idle
        }
    }
}

/**
 * 状态过滤扩展函数
 * 根据条件过滤状态
 */
fun <T> Flow<UiState<T>>.filterUiState(predicate: (UiState<T>) -> Boolean): Flow<UiState<T>> {
    // States that fail the predicate are replaced by Idle instead of being dropped, so each
    // upstream value still produces one emission. For example, predicate { it !is UiState.Loading
    // } turns Loading into Idle.
    return this.map { state ->
        if (predicate(state)) state
        else UiState.Idle
    }
}
