/*
 * Helpers for Android ViewModel code: factories that build a ViewModel from a lambda, merging of
 * UiState values and flows into one state, list paging, transforms that catch exceptions, logging
 * helpers, error-message mapping and a small LRU cache. The flow overloads pass each pair of
 * emissions to the same precedence rules as combineUiStates, though the three-flow version has no
 * Empty case. The transform and logging helpers write to LogManager, tagged with TAG or a tag the
 * caller passes. SimpleCache is the only part that keeps state, held in its own map.
 */
package com.evdanex.roadtravel.basiclibrary.mvvm.utils

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.state.Resource
import com.evdanex.roadtravel.basiclibrary.mvvm.state.UiState

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.isActive

import retrofit2.HttpException

/**
 * MVVM工具类
 * 提供MVVM模式相关的通用工具方法
 */
object MVVMUtils {

    /**
     * Tag put into the log lines of safeTransform and safeBatchTransform.
     */
    private const val TAG = "MVVMUtils"
    
    /**
     * 创建ViewModel Factory
     *
     * @param create ViewModel创建函数
     * @return ViewModelProvider.Factory
     */
    fun <VM : ViewModel> createViewModelFactory(create: () -> VM): ViewModelProvider.Factory {
        // The requested modelClass is ignored, so the caller must request the same type the lambda
        // builds; the generic cast is unchecked and does not fail here.
        return object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return create() as T
            }
        }
    }
    
    /**
     * 创建带参数的ViewModel Factory
     *
     * @param param ViewModel构造参数
     * @param create ViewModel创建函数
     * @return ViewModelProvider.Factory
     */
    fun <VM : ViewModel, P> createViewModelFactoryWithParam(
        param: P,
        create: (P) -> VM
    ): ViewModelProvider.Factory {
        return object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // The same param instance is passed to the lambda on every create call the
                // provider makes.
                return create(param) as T
            }
        }
    }
    
    /**
     * 合并两个UiState
     * 当所有状态都成功时，返回合并后的成功状态
     * 当任何状态有错误时，返回错误状态
     * 当任何状态正在加载时，返回加载状态
     */
    fun <T1, T2, R> combineUiStates(
        state1: UiState<T1>,
        state2: UiState<T2>,
        transform: (T1, T2) -> R
    ): UiState<R> {
        // Branch order sets precedence: Loading beats Error, state1's Error beats state2's, then
        // both Success, then Empty, else Idle. Example: Error plus Loading gives Loading; Success
        // plus Empty gives state2's Empty; Idle plus Success gives Idle.
        return when {
            state1 is UiState.Loading || state2 is UiState.Loading -> UiState.Loading("加载中...")
            state1 is UiState.Error -> state1 as UiState<R>
            state2 is UiState.Error -> state2 as UiState<R>
            state1 is UiState.Success && state2 is UiState.Success -> {
                try {
                    val combinedData = transform(state1.data, state2.data)
                    UiState.Success(combinedData)
                } catch (e: Exception) {
                    // An exception thrown by transform becomes an Error state, so a merge failure
                    // never reaches the collector.
                    UiState.Error(exception = e, message = "数据合并失败")
                }
            }
            state1 is UiState.Empty -> state1 as UiState<R>
            state2 is UiState.Empty -> state2 as UiState<R>
            else -> UiState.Idle
        }
    }
    
    /**
     * 合并多个UiState流（Flow版本）
     */
    fun <T1, T2, R> combineUiStateFlows(
        flow1: Flow<UiState<T1>>,
        flow2: Flow<UiState<T2>>,
        transform: (T1, T2) -> R
    ): Flow<UiState<R>> {
        // combine emits only after both flows have emitted once, then again on each later
        // emission, using the latest value of the other flow.
        return combine(flow1, flow2) { state1, state2 ->
            combineUiStates(state1, state2, transform)
        }
    }
    
    /**
     * 合并多个UiState流（三个流版本）
     */
    fun <T1, T2, T3, R> combineUiStateFlows(
        flow1: Flow<UiState<T1>>,
        flow2: Flow<UiState<T2>>,
        flow3: Flow<UiState<T3>>,
        transform: (T1, T2, T3) -> R
    ): Flow<UiState<R>> {
        return combine(flow1, flow2, flow3) { state1, state2, state3 ->
            when {
                // Same precedence as combineUiStates, but with no Empty branch, so any Empty input
                // that is not beaten by Loading or Error yields Idle.
                state1 is UiState.Loading || state2 is UiState.Loading || state3 is UiState.Loading -> UiState.Loading("加载中...")
                state1 is UiState.Error -> state1 as UiState<R>
                state2 is UiState.Error -> state2 as UiState<R>
                state3 is UiState.Error -> state3 as UiState<R>
                state1 is UiState.Success && state2 is UiState.Success && state3 is UiState.Success -> {
                    try {
                        val combinedData = transform(state1.data, state2.data, state3.data)
                        UiState.Success(combinedData)
                    } catch (e: Exception) {
                        UiState.Error(exception = e, message = "数据合并失败")
                    }
                }
                else -> UiState.Idle
            }
        }
    }
    
    /**
     * 分页数据转换
     * 将列表数据转换为分页数据
     */
    fun <T> List<T>.toPaged(pageSize: Int, page: Int = 0): List<T> {
        // page is zero-based. Example: size 25 and pageSize 10 give page 2 the range 20 until 25
        // (5 items), and give page 3 a start of 30, which returns an empty list. A negative page
        // gives a negative start, and subList then throws.
        val startIndex = page * pageSize
        val endIndex = minOf(startIndex + pageSize, size)
        return if (startIndex < size) {
            // subList returns a view backed by this list, not a copy.
            subList(startIndex, endIndex)
        } else {
            emptyList()
        }
    }
    
    /**
     * 判断是否还有更多数据
     */
    fun <T> List<T>.hasMore(pageSize: Int, currentPage: Int): Boolean {
        // Example: size 25 and pageSize 10 give true for currentPage 1 (25 > 20) and false for
        // currentPage 2 (25 > 30).
        return size > (currentPage + 1) * pageSize
    }
    
    /**
     * 安全的数据转换
     * 在转换过程中捕获异常
     */
    fun <T, R> T?.safeTransform(transform: (T) -> R): R? {
        return try {
            // A null receiver returns null without calling transform, so the caller cannot tell it
            // apart from a failure or a transform that returns null.
            this?.let(transform)
        } catch (e: Exception) {
            LogManager.e(e, "[%s] 数据转换失败", TAG)
            null
        }
    }
    
    /**
     * 批量数据转换
     * 对列表中的每个元素进行转换，过滤掉转换失败的元素
     */
    fun <T, R> List<T>.safeBatchTransform(transform: (T) -> R): List<R> {
        // mapNotNull also drops items whose transform returns null without throwing, so the result
        // can be shorter even when nothing failed.
        return mapNotNull { item ->
            try {
                transform(item)
            } catch (e: Exception) {
                LogManager.e(e, "[%s] 批量转换项失败", TAG)
                null
            }
        }
    }
    
    /**
     * UiState变化日志
     * 记录UiState的变化过程
     */
    fun <T> logUiStateChange(tag: String, oldState: UiState<T>, newState: UiState<T>) {
        // The check uses equals, but only class names are logged, so Success(a) changing to
        // Success(b) is logged as Success -> Success.
        if (oldState != newState) {
            LogManager.d("[%s] UiState变化: %s -> %s", tag, oldState::class.simpleName, newState::class.simpleName)
        }
    }
    
    /**
     * Resource变化日志
     * 记录Resource的变化过程
     */
    fun <T> logResourceChange(tag: String, oldResource: Resource<T>, newResource: Resource<T>) {
        if (oldResource != newResource) {
            // Same equals check and class-name logging as logUiStateChange.
            LogManager.d("[%s] Resource变化: %s -> %s", tag, oldResource::class.simpleName, newResource::class.simpleName)
        }
    }
    
    /**
     * 性能监控
     * 测量操作的执行时间
     */
    inline fun <T> measureTime(tag: String, operation: String, block: () -> T): T {
        // Wall-clock time, in milliseconds.
        val startTime = System.currentTimeMillis()
        try {
            return block()
        } finally {
            val endTime = System.currentTimeMillis()
            LogManager.d("[%s] %s 耗时: %dms", tag, operation, endTime - startTime)
        }
    }
    
    /**
     * 内存泄漏检测
     * 检查ViewModel是否正确清理
     */
    fun validateViewModelState(viewModel: ViewModel, tag: String = "ViewModel") {

        try {
            // ViewModel 被清理时其 viewModelScope 随之取消
            val isCleared = !viewModel.viewModelScope.isActive
            
            if (isCleared) {
                LogManager.w("[%s] ViewModel已被清理", tag)
            } else {
                LogManager.d("[%s] ViewModel状态正常", tag)
            }
        } catch (e: Exception) {
            // Any exception from the check is logged at debug level and swallowed.
            LogManager.d("[%s] ViewModel状态检查失败: %s", tag, e.message)
        }
    }
    
    /**
     * 数据验证
     * 验证数据的完整性
     */
    fun <T> validateData(data: T?, tag: String = "Data"): Boolean {
        return when {
            data == null -> {
                LogManager.w("[%s] 数据为null", tag)
                false
            }
            // Only Collection is checked for emptiness, so an empty Map or array passes as valid.
            data is Collection<*> && data.isEmpty() -> {
                LogManager.w("[%s] 集合数据为空", tag)
                false
            }
            // isBlank also rejects strings made only of whitespace.
            data is String && data.isBlank() -> {
                LogManager.w("[%s] 字符串数据为空", tag)
                false
            }
            else -> {
                LogManager.d("[%s] 数据验证通过", tag)
                true
            }
        }
    }
    
    /**
     * 创建错误状态
     */
    fun <T> createErrorState(
        exception: Throwable? = null,
        message: String = "操作失败",
        code: Int = -1
    ): UiState<T> {
        return UiState.Error(exception = exception, message = message, code = code)
    }
    
    /**
     * 创建错误Resource
     */
    fun <T> createErrorResource(
        exception: Throwable? = null,
        message: String = "操作失败",
        code: Int = -1
    ): Resource<T> {
        return Resource.Error(exception = exception, message = message, code = code)
    }
    
    /**
     * 获取错误消息
     * 从异常中提取用户友好的错误消息
     */
    fun getErrorMessage(exception: Throwable?): String {
        return when (exception) {
            is UnknownHostException -> "网络连接失败"
            is SocketTimeoutException -> "网络请求超时"
            is ConnectException -> "无法连接到服务器"
            is HttpException -> {
                // Only 400, 401, 403, 404 and 500 get their own messages; every other HTTP code
                // gets the generic network-failure text.
                when (exception.code()) {
                    400 -> "请求参数错误"
                    401 -> "未授权访问"
                    403 -> "禁止访问"
                    404 -> "请求的资源不存在"
                    500 -> "服务器内部错误"
                    else -> "网络请求失败"
                }
            }
            else -> exception?.message ?: "未知错误"
        }
    }
    
    /**
     * 缓存管理
     * 简单的内存缓存实现
     */
    class SimpleCache<K, V>(private val maxSize: Int = 100) {
        /**
         * The true flag makes the map keep access order, so get and put move a key to the end and
         * the first key is the least recently used.
         */
        private val cache = LinkedHashMap<K, V>(maxSize, 0.75f, true)
        
        fun get(key: K): V? = cache[key]
        
        /**
         * Returns the value previously stored under key, or null.
         */
        fun put(key: K, value: V): V? {
            // Eviction runs before the put only for a new key, so updating an existing entry at
            // capacity drops nothing.
            if (!cache.containsKey(key) && cache.size >= maxSize) {
                // Example with maxSize 2: put a, put b, get a, then put c removes b, because
                // reading a moved it behind b.
                val firstKey = cache.keys.first()
                cache.remove(firstKey)
            }
            return cache.put(key, value)
        }
        
        fun remove(key: K): V? = cache.remove(key)
        
        fun clear() = cache.clear()
        
        fun size(): Int = cache.size
        
        fun containsKey(key: K): Boolean = cache.containsKey(key)
    }
}
