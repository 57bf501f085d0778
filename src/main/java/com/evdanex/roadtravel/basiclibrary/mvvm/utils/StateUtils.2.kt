package com.evdanex.roadtravel.basiclibrary.mvvm.utils

import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.state.UiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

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
    // The comparator returns true to drop the new value, so a change is logged only when a value
    // passes through. The first value is always emitted, without a log line.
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
    // Only Success data passes through transform. Other states are rebuilt with their own fields,
    // so transform never runs for them.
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
    // States failing the predicate become Idle rather than being dropped, so every upstream
    // emission still yields one downstream.
    return this.map { state ->
        if (predicate(state)) state
        else UiState.Idle
    }
}
