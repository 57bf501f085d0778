package com.evdanex.roadtravel.basiclibrary.mvvm.state

/**
 * 通用UI状态
 */
sealed class UiState<out T> {

    /**
     * 空闲状态
     */
    data object Idle : UiState<Nothing>()

    /**
     * 加载状态
     */
    data class Loading(val message: String = "加载中...") : UiState<Nothing>()

    /**
     * 成功状态
     */
    data class Success<out T>(val data: T, val message: String = "") : UiState<T>()

    /**
     * 错误状态
     */
    data class Error(
        val exception: Throwable? = null,
        val message: String,
        val code: Int = -1
    ) : UiState<Nothing>()

    /**
     * 空数据状态
     */
    data class Empty(val message: String = "暂无数据") : UiState<Nothing>()

    /**
     * 错误消息，非错误状态为空字符串
     */
    val errorMessage: String
        get() = (this as? Error)?.message ?: ""
}
