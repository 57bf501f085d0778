/*
 * Models a repository result as success with data, error with message and code, or loading with
 * optional earlier data. The helpers read only the Success and Error cases. toUiState maps the
 * three cases onto UiState, and treats loading that carries data as a success so the screen keeps
 * showing it.
 */
package com.evdanex.roadtravel.basiclibrary.mvvm.state

/**
 * 数据资源状态（仓库层返回）
 */
sealed class Resource<out T> {

    /**
     * 成功
     */
    data class Success<out T>(val data: T) : Resource<T>()

    /**
     * 失败
     */
    data class Error(
        val exception: Throwable? = null,
        val message: String,
        val code: Int = -1
    ) : Resource<Nothing>()

    /**
     * 加载中，可携带旧数据
     */
    data class Loading<out T>(val data: T? = null) : Resource<T>()

    /**
     * Loading counts as not successful even when it carries data.
     */
    fun isSuccess(): Boolean = this is Success

    /**
     * Returns null for Loading(data), so use toUiState or read Loading.data directly to reach
     * cached data.
     */
    fun getDataOrNull(): T? = (this as? Success)?.data

    /**
     * Every non-error case gives the empty string, never null.
     */
    fun getErrorMessage(): String = (this as? Error)?.message ?: ""
}

/**
 * Resource转换为UiState，带旧数据的Loading按Success处理
 */
fun <T> Resource<T>.toUiState(): UiState<T> = when (this) {
    is Resource.Success -> UiState.Success(data)
    is Resource.Error -> UiState.Error(exception, message, code)
    is Resource.Loading -> data?.let { UiState.Success(it) } ?: UiState.Loading()
}
