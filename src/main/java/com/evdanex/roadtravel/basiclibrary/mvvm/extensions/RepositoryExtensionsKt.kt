/*
 * Wraps repository data access in Resource results. Suspend calls and Retrofit responses become
 * Success or Error, and the Flow builders emit Loading before a final Success or Error for
 * network-only, cache-only, cache-then-network and paged loads. Caught exceptions go through
 * handleApiException, which maps HTTP status codes and IOException subtypes to fixed messages;
 * toResource and cacheOnlyResource are the exceptions to this. The builders move their work onto
 * Dispatchers.IO through withContext or flowOn, except combineResources. mapResource,
 * filterResource and combineResources then reshape the Resource streams those builders produce.
 */
package com.evdanex.roadtravel.basiclibrary.mvvm.extensions

import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.state.Resource
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import retrofit2.HttpException
import retrofit2.Response

/**
 * 仓库层扩展函数
 * 提供类型安全的数据处理和错误处理封装
 */

// ===========================================
// 1. 安全API调用相关扩展
// ===========================================

/**
 * 安全的API调用包装
 * 自动处理异常并转换为 Resource 类型
 *
 * 使用示例：
 * ```
 * suspend fun getUser(id: String) = safeApiCall {
 *     userApiService.getUser(id)
 * }
 * ```
 */
suspend fun <T> safeApiCall(
    tag: String = "Repository",
    apiCall: suspend () -> T
): Resource<T> = withContext(Dispatchers.IO) {
    // The try runs inside withContext(Dispatchers.IO), so it may be called from the main thread,
    // and any Exception thrown by apiCall comes back as an Error value instead of propagating.
    try {
        LogManager.d("[%s] 开始API调用", tag)
        val result = apiCall()
        LogManager.d("[%s] API调用成功", tag)
        Resource.Success(result)
    } catch (e: Exception) {
        LogManager.e(e, "[%s] API调用失败", tag)
        // A Retrofit HttpException keeps its status code, so a 404 becomes an Error with code 404
        // and the not-found message; other exceptions fall to the IOException or generic branch.
        handleApiException(e)
    }
}

/**
 * 处理 Retrofit Response 的扩展函数
 *
 * 使用示例：
 * ```
 * val response = apiService.getData()
 * response.toResource()
 * ```
 */
suspend fun <T> Response<T>.toResource(): Resource<T> {
    // Does not throw for non-2xx responses. A 2xx with a body gives Success, and a 2xx with a null
    // body (for example 204) gives an Error without a code. A 500 gives an Error carrying code 500
    // and the status text.
    return try {
        if (isSuccessful) {
            body()?.let { Resource.Success(it) }
                ?: Resource.Error(message = "响应体为空")
        } else {
            Resource.Error(
                message = "请求失败: ${code()} ${message()}",
                code = code()
            )
        }
    } catch (e: Exception) {
        // This path skips handleApiException, so no status-code message mapping applies here.
        Resource.Error(e, e.message ?: "响应处理失败")
    }
}

// ===========================================
// 2. Flow 相关扩展函数
// ===========================================

/**
 * 挂起函数转 Flow<Resource<T>>
 *
 * 使用示例：
 * ```
 * fun getUser(id: String): Flow<Resource<User>> = suspendToResourceFlow {
 *     userApiService.getUser(id)
 * }
 * ```
 */
fun <T> suspendToResourceFlow(
    tag: String = "Repository",
    block: suspend () -> T
): Flow<Resource<T>> = flow {
    // 发送加载状态
    emit(Resource.Loading())

    // The flow is cold, so block runs again on every collection. Each collection sees the initial
    // Loading followed by exactly one Success or Error.
    try {
        LogManager.d("[%s] 开始执行操作", tag)
        val result = block()
        LogManager.d("[%s] 操作执行成功", tag)
        emit(Resource.Success(result))
    } catch (e: Exception) {
        LogManager.e(e, "[%s] 操作执行失败", tag)
        emit(handleApiException(e))
    }
}.flowOn(Dispatchers.IO)

/**
 * Flow 结果转换扩展
 *
 * 使用示例：
 * ```
 * fun getUser(id: String): Flow<Resource<UserDto>> = suspendToResourceFlow {
 *     userApiService.getUser(id)
 * }.mapResource { userDto ->
 *     User(
 *         id = userDto.id,
 *         name = userDto.name,
 *         avatar = userDto.avatar
 *     )
 * }
 * ```
 */
fun <T, R> Flow<Resource<T>>.mapResource(
    transform: (T) -> R
): Flow<Resource<R>> = map { resource ->
    when (resource) {
        is Resource.Success -> Resource.Success(transform(resource.data))
        is Resource.Error -> Resource.Error(resource.exception, resource.message, resource.code)
        is Resource.Loading -> Resource.Loading(resource.data?.let { transform(it) })
    }
}

/**
 * Flow 过滤扩展
 */
fun <T> Flow<Resource<T>>.filterResource(
    predicate: (T) -> Boolean
): Flow<Resource<T>> = map { resource ->
    when (resource) {
        is Resource.Success -> {
            // Only Success values are tested; Loading with cached data passes through unchecked. A
            // failing Success is replaced by an Error with no exception or code.
            if (predicate(resource.data)) {
                resource
            } else {
                Resource.Error(message = "数据不符合条件")
            }
        }
        else -> resource
    }
}

// ===========================================
// 3. 网络绑定资源扩展
// ===========================================

/**
 * 网络绑定资源扩展函数
 *
 * 使用示例：
 * ```
 * fun getUser(id: String): Flow<Resource<User>> = networkBoundResource(
 *     query = { userDao.getUser(id) },
 *     fetch = { userApiService.getUser(id) },
 *     saveFetchResult = { user -> userDao.insertUser(user) },
 *     shouldFetch = { data -> data == null || isDataStale(data) }
 * )
 * ```
 */
fun <T> networkBoundResource(
    tag: String = "Repository",
    query: suspend () -> T?,
    fetch: suspend () -> T,
    saveFetchResult: suspend (T) -> Unit = { },
    shouldFetch: (T?) -> Boolean = { true }
): Flow<Resource<T>> = flow {
    // 发送加载状态
    emit(Resource.Loading())

    // 从本地缓存获取数据
    val cachedData = query()
    // Logs only whether a cached value exists, not its content.
    LogManager.d("[%s] 查询本地数据: %s", tag, cachedData != null)

    // 如果有缓存数据，先发送旧数据
    if (cachedData != null) {
        // A second Loading carries the cached value so a screen can show stale data during the
        // fetch; with no cache, only the empty Loading is sent.
        emit(Resource.Loading(cachedData))
    }

    // 判断是否需要从网络获取
    if (shouldFetch(cachedData)) {
        // shouldFetch receives null when nothing is cached. The default returns true, so without
        // an override every collection goes to the network.
        try {
            LogManager.d("[%s] 从网络获取数据", tag)

            // 从网络获取最新数据
            val networkResult = fetch()

            // 保存到本地
            saveFetchResult(networkResult)

            // 从本地重新读取（确保数据一致性）
            val freshData = query()

            // Re-querying after saveFetchResult prefers the stored form of the data. If the query
            // still returns null, for example with the default no-op saver and an empty store, the
            // raw network result is emitted instead.
            if (freshData != null) {
                emit(Resource.Success(freshData))
            } else {
                emit(Resource.Success(networkResult))
            }

        } catch (e: Exception) {
            LogManager.e(e, "[%s] 网络获取失败", tag)

            // 如果有缓存数据，继续使用缓存
            if (cachedData != null) {
                // When cached data exists, a failed fetch ends in Success with the stale value, so
                // the error is only logged and never reaches the collector.
                emit(Resource.Success(cachedData))
            } else {
                // 没有缓存数据，发送错误
                emit(handleApiException(e))
            }
        }
    } else {
        // 不需要从网络获取，直接使用缓存
        if (cachedData != null) {
            emit(Resource.Success(cachedData))
        } else {
            // 没有缓存也不从网络获取，返回空数据错误
            emit(Resource.Error(message = "无数据"))
        }
    }

}.catch { e ->
    LogManager.e(e, "[%s] 网络绑定资源异常", tag)
    // The catch operator sees exceptions thrown outside the inner try, such as from the first
    // query() or from shouldFetch. A Throwable that is not an Exception is wrapped so that it can
    // reach handleApiException.
    emit(handleApiException(e as? Exception ?: Exception(e)))

}.flowOn(Dispatchers.IO)

/**
 * 合并两个 Flow<Resource> 的扩展函数
 *
 * 使用示例：
 * ```
 * val combinedFlow = combineResources(userFlow, settingsFlow) { user, settings ->
 *     UserWithSettings(user, settings)
 * }
 * ```
 */
fun <T1, T2, R> combineResources(
    flow1: Flow<Resource<T1>>,
    flow2: Flow<Resource<T2>>,
    transform: (T1, T2) -> R
): Flow<Resource<R>> = kotlinx.coroutines.flow.flow {
    // State shared by both collect lambdas: data1 and data2 hold the latest Success values, and
    // hasError stops any further combined emission once either flow errors.
    var data1: T1? = null
    var data2: T2? = null
    var hasError = false
    var errorResource: Resource<T1>? = null

    // 收集第一个 Flow
    flow1.collect { resource ->
        when (resource) {
            is Resource.Success -> {
                // flow2 is collected only after flow1 completes, so while this lambda runs data2
                // is still null and a Success only records data1.
                data1 = resource.data
                // 当两个数据都有值时，合并并发送
                if (data2 != null && !hasError) {
                    @Suppress("UNCHECKED_CAST")
                    emit(Resource.Success(transform(data1!!, data2 as T2)))
                }
            }
            is Resource.Error -> {
                // The Error is cast to Resource<R> and forwarded; it holds no data. hasError stays
                // true from then on, so later Successes from either flow are never combined.
                hasError = true
                errorResource = resource
                @Suppress("UNCHECKED_CAST")
                emit(resource as Resource<R>)
            }
            is Resource.Loading -> {
                // Loading from either input is forwarded without data, so any cached value it
                // carried is dropped.
                emit(Resource.Loading())
            }
        }
    }

    // 收集第二个 Flow
    flow2.collect { resource ->
        when (resource) {
            is Resource.Success -> {
                // Each Success from flow2 is paired with flow1's last Success. Example: flow1
                // emits Loading and Success(a) and then completes, and flow2 emits Loading and
                // Success(b); the output is Loading, Loading, Success(transform(a, b)).
                data2 = resource.data
                // 当两个数据都有值时，合并并发送
                if (data1 != null && !hasError) {
                    @Suppress("UNCHECKED_CAST")
                    emit(Resource.Success(transform(data1 as T1, data2!!)))
                }
            }
            is Resource.Error -> {
                hasError = true
                @Suppress("UNCHECKED_CAST")
                emit(resource as Resource<R>)
            }
            is Resource.Loading -> {
                emit(Resource.Loading())
            }
        }
    }
}

/**
 * 创建一个只从网络获取数据的资源流
 * 适用于不需要缓存的数据
 *
 * 使用示例：
 * ```
 * fun getRealTimeData(): Flow<Resource<Data>> = networkOnlyResource {
 *     api.getRealTimeData()
 * }
 * ```
 */
fun <T> networkOnlyResource(
    tag: String = "Repository",
    fetch: suspend () -> T,
    saveToCache: suspend (T) -> Unit = { }
): Flow<Resource<T>> = flow {
    // saveToCache runs before Success is emitted. If it throws, the fetched data is discarded and
    // the mapped Error is emitted instead.
    emit(Resource.Loading())

    try {
        LogManager.d("[%s] 仅从网络获取数据", tag)
        val data = fetch()
        saveToCache(data)
        emit(Resource.Success(data))
    } catch (e: Exception) {
        LogManager.e(e, "[%s] 网络获取失败", tag)
        emit(handleApiException(e))
    }
}.flowOn(Dispatchers.IO)

/**
 * 创建一个只从缓存获取数据的资源流
 * 适用于不需要网络请求的数据
 *
 * 使用示例：
 * ```
 * fun getCachedData(): Flow<Resource<Data>> = cacheOnlyResource {
 *     database.getData()
 * }
 * ```
 */
fun <T> cacheOnlyResource(
    tag: String = "Repository",
    query: suspend () -> T?
): Flow<Resource<T>> = flow {
    // Emits no Loading. A null from query becomes an Error without an exception, and a thrown
    // exception keeps its own message rather than a mapped one.
    try {
        val data = query()
        if (data != null) {
            emit(Resource.Success(data))
        } else {
            emit(Resource.Error(message = "无缓存数据"))
        }
    } catch (e: Exception) {
        LogManager.e(e, "[%s] 缓存查询失败", tag)
        emit(Resource.Error(e, e.message ?: "缓存查询失败"))
    }
}.flowOn(Dispatchers.IO)

/**
 * 创建分页数据流的扩展函数
 *
 * 使用示例：
 * ```
 * fun getPageData(page: Int, size: Int): Flow<Resource<PagedResource<Item>>> =
 *     pagedNetworkResource(
 *         page = page,
 *         pageSize = size,
 *         fetch = { p, s -> api.getItems(p, s) }
 *     )
 * ```
 */
fun <T> pagedNetworkResource(
    tag: String = "Repository",
    page: Int,
    pageSize: Int,
    fetch: suspend (page: Int, size: Int) -> List<T>,
    hasMore: (List<T>) -> Boolean = { it.size >= pageSize }
): Flow<Resource<PagedResource<T>>> = flow {
    emit(Resource.Loading())

    try {
        LogManager.d("[%s] 获取分页数据: page=%d, size=%d", tag, page, pageSize)
        val data = fetch(page, pageSize)
        // With the default rule, a full page means there is more. With pageSize 20, a page of 20
        // items gives hasMore true and nextPage page + 1, while 7 items give false and nextPage
        // null. A final page of exactly 20 items also reports true.
        val hasMoreData = hasMore(data)
        val pagedResult = PagedResource(
            data = data,
            hasMore = hasMoreData,
            nextPage = if (hasMoreData) page + 1 else null
        )
        emit(Resource.Success(pagedResult))
    } catch (e: Exception) {
        LogManager.e(e, "[%s] 分页数据获取失败", tag)
        emit(handleApiException(e))
    }
}.flowOn(Dispatchers.IO)

// ===========================================
// 4. 错误处理相关扩展
// ===========================================

/**
 * 统一异常处理
 * 将各种异常转换为统一的错误码和消息
 */
private fun <T> handleApiException(exception: Exception): Resource<T> {
    // HttpException is matched first, by status code. IOException subtypes go to the second
    // branch, and everything else keeps its own message.
    return when (exception) {
        is HttpException -> {
            // HTTP 错误
            val message = when (exception.code()) {
                // Only the listed codes get fixed messages; for example, 429 falls to else and its
                // message includes the number 429.
                400 -> "请求参数错误"
                401 -> "未授权访问"
                403 -> "禁止访问"
                404 -> "请求的资源不存在"
                408 -> "请求超时"
                500 -> "服务器内部错误"
                502 -> "网关错误"
                503 -> "服务不可用"
                else -> "网络请求失败 (${exception.code()})"
            }
            // Only this branch sets code; the IOException and generic Errors leave it at the
            // Resource.Error default.
            Resource.Error(
                exception = exception,
                message = message,
                code = exception.code()
            )
        }
        is IOException -> {
            // 网络异常
            val message = when (exception) {
                is UnknownHostException -> "网络连接失败，请检查网络设置"
                is ConnectException -> "无法连接到服务器"
                is SocketTimeoutException -> "网络请求超时"
                else -> "网络连接异常"
            }
            // UnknownHostException, ConnectException and SocketTimeoutException each get a
            // specific message; any other IOException gets the generic network message.
            Resource.Error(exception, message)
        }
        else -> {
            // 其他异常
            Resource.Error(
                exception = exception,
                message = exception.message ?: "未知错误"
            )
        }
    }
}

/**
 * 日志扩展 - 记录仓库操作
 */
fun logRepositoryOperation(
    tag: String,
    operation: String,
    details: String = ""
) {
    // details defaults to empty, so the logged line then ends with a trailing space.
    LogManager.d("[%s] %s %s", tag, operation, details)
}

// ===========================================
// 5. 辅助函数
// ===========================================

/**
 * 创建空的成功结果
 */
@Suppress("UNCHECKED_CAST")
fun <T : Collection<Any?>> emptySuccess(): Resource<T> {
    // Returns a Success holding an empty List presented as T, so isEmptyData reports true for it.
    return Resource.Success(emptyList<Any?>() as T)
}

/**
 * 检查成功结果中的数据是否为空集合
 */
fun <T : Collection<Any?>> Resource<T>.isEmptyData(): Boolean {
    // Only a Success counts; Loading or Error return false even though they carry no data. The is
    // check smart-casts so that data can be read.
    return this is Resource.Success && data.isEmpty()
}
