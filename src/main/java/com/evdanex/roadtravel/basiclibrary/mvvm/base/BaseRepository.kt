/*
 * Base class for repositories that wraps remote calls and local cache reads into a `Resource`
 * result, as either a single suspended value or a `Flow`. Each wrapper runs on `Dispatchers.IO`
 * and turns a caught exception into `Resource.Error` through the shared `handleApiException`. The
 * flow variants emit loading states first and then one final `Success` or `Error`.
 * `networkBoundResource` and `getDataWithStrategy` decide, step by step, when to read the cache,
 * when to call the network and what to fall back to when the network fails.
 */
package com.evdanex.roadtravel.basiclibrary.mvvm.base

import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.state.Resource
import com.evdanex.roadtravel.basiclibrary.network.NetworkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * 仓库基类
 *
 * 提供通用的数据访问功能
 * 支持网络请求和本地数据库的统一管理
 * 自动处理网络异常和错误转换
 */
abstract class BaseRepository {
    /**
     * TAG is the fixed prefix for the log lines of the call helpers; `logOperation` uses the
     * runtime subclass name instead.
     */
    companion object {
        private const val TAG = "BaseRepository"
    }



    /**
     * 安全的API调用
     *
     * @param apiCall API调用方法
     * @return 数据结果
     */
    protected suspend fun <T> safeApiCall(
        apiCall: suspend () -> T
    ): Resource<T> {
        // `withContext` moves the call to the IO dispatcher and returns the value of whichever
        // branch of the try finishes, so the caller gets one `Resource` and no exception for any
        // `Exception` subtype.
        return withContext(Dispatchers.IO) {
            try {
                LogManager.d("[%s] 开始API调用", TAG)
                val result = apiCall()
                LogManager.d("[%s] API调用成功", TAG)
                Resource.Success(result)
            } catch (e: Exception) {
                LogManager.e(e, "[%s] API调用失败", TAG)
                // A failure is mapped to an `Error` with a user-facing message; the exception is
                // not rethrown.
                handleApiException(e)
            }
        }
    }

    /**
     * 安全的API调用（返回Flow）
     *
     * @param apiCall API调用方法
     * @return 数据流
     */
    protected fun <T> safeApiCallFlow(
        apiCall: suspend () -> T
    ): Flow<Resource<T>> {
        // This flow emits two values: first `Loading`, then `Success` or the mapped `Error`.
        return flow {
            // The first `Loading` has no data, which lets collectors show a progress state before
            // the call starts.
            emit(Resource.Loading())
            
            try {
                LogManager.d("[%s] 开始API调用流", TAG)
                val result = apiCall()
                LogManager.d("[%s] API调用流成功", TAG)
                emit(Resource.Success(result))
            } catch (e: Exception) {
                LogManager.e(e, "[%s] API调用流失败", TAG)
                emit(handleApiException(e))
            }
        }.flowOn(Dispatchers.IO)
    }

    /**
     * 网络绑定资源
     *
     * 先读取本地数据，再按需从网络获取并保存到本地
     *
     * @param query 从本地查询数据
     * @param fetch 从网络获取数据
     * @param saveFetchResult 保存网络数据到本地
     * @param shouldFetch 是否应该从网络获取数据
     * @param onFetchFailed 网络获取失败回调
     * @return 数据流
     */
    protected fun <T, A> networkBoundResource(
        query: suspend () -> T?,
        fetch: suspend () -> A,
        saveFetchResult: suspend (A) -> Unit,
        shouldFetch: (T?) -> Boolean = { true },
        onFetchFailed: (Throwable) -> Unit = { }
    ): Flow<Resource<T>> {
        // Possible emission orders are `Loading`, then `Loading(cached)` if there is cached data,
        // then one final `Success` or `Error`.
        return flow {
            emit(Resource.Loading())
            
            // This local value is read once and kept, so it can serve as the fallback if the fetch
            // fails.
            val data = query()
            
            if (data != null) {
                // Cached data is sent still marked as `Loading`, so the UI can show it while the
                // refresh runs.
                emit(Resource.Loading(data))
            }
            
            // With the default `shouldFetch`, the network is called even when cached data exists.
            if (shouldFetch(data)) {
                try {
                    LogManager.d("[%s] 从网络获取数据", TAG)
                    val fetchedData = fetch()
                    saveFetchResult(fetchedData)
                    
                    // The local store is queried again so that the value emitted comes from what
                    // `saveFetchResult` stored and not from the raw network result.
                    val newData = query()
                    if (newData != null) {
                        emit(Resource.Success(newData))
                    } else {
                        emit(Resource.Error(message = "保存数据后查询失败"))
                    }
                } catch (e: Exception) {
                    LogManager.e(e, "[%s] 网络获取数据失败", TAG)
                    onFetchFailed(e)
                    
                    // A failed fetch with earlier cached data still ends as `Success(cached)`; the
                    // error only reaches `onFetchFailed` and the log.
                    if (data != null) {
                        emit(Resource.Success(data))
                    } else {
                        emit(handleApiException(e))
                    }
                }
            } else {
                // `shouldFetch` returned false, so only the local value decides the result.
                if (data != null) {
                    emit(Resource.Success(data))
                } else {
                    emit(Resource.Error(message = "无本地数据"))
                }
            }
        }.catch { e ->
            LogManager.e(e, "[%s] 网络绑定资源异常", TAG)
            // The upstream `catch` handles exceptions thrown outside the inner try, such as from
            // the first `query()`; a non-`Exception` `Throwable` is wrapped so that it can be
            // mapped.
            emit(handleApiException(e as? Exception ?: Exception(e)))
        }.flowOn(Dispatchers.IO)
    }

    /**
     * 处理API异常
     *
     * @param exception 异常对象
     * @return 错误资源
     */
    internal fun <T> handleApiException(exception: Exception): Resource<T> {
        // Branch order matters: `UnknownHostException`, `ConnectException` and
        // `SocketTimeoutException` are all `IOException` subtypes, so they have to be tested
        // before the general `IOException` branch.
        return when (exception) {
            is HttpException -> {
                // The status code is passed on in the `Error` so callers can branch on it; a code
                // missing from the table below gets the generic message, for example 418 produces
                // a message ending in "(418)".
                val code = exception.code()
                val message = when (code) {
                    HttpURLConnection.HTTP_BAD_REQUEST -> "请求参数错误"
                    HttpURLConnection.HTTP_UNAUTHORIZED -> "未授权访问"
                    HttpURLConnection.HTTP_FORBIDDEN -> "禁止访问"
                    HttpURLConnection.HTTP_NOT_FOUND -> "请求的资源不存在"
                    HttpURLConnection.HTTP_CLIENT_TIMEOUT -> "请求超时"
                    HttpURLConnection.HTTP_INTERNAL_ERROR -> "服务器内部错误"
                    HttpURLConnection.HTTP_BAD_GATEWAY -> "网关错误"
                    HttpURLConnection.HTTP_UNAVAILABLE -> "服务不可用"
                    900000 -> "登录过期"
                    900022 -> "需要绑定手机号"
                    else -> "网络请求失败 ($code)"
                }
                Resource.Error(exception, message, code)
            }
            is UnknownHostException -> {
                Resource.Error(exception, "网络连接失败，请检查网络设置")
            }
            is ConnectException -> {
                Resource.Error(exception, "无法连接到服务器")
            }
            is SocketTimeoutException -> {
                Resource.Error(exception, "网络请求超时")
            }
            is IOException -> {
                // This branch is reached only by `IOException` subtypes that none of the branches
                // above matched.
                Resource.Error(exception, "网络连接异常")
            }
            else -> {
                // Any other exception keeps its own message, and the fixed text is used when that
                // message is null.
                Resource.Error(exception, exception.message ?: "未知错误")
            }
        }
    }

    /**
     * 获取数据策略
     *
     * 定义不同的数据获取策略
     */
    enum class CacheStrategy {
        CACHE_ONLY,           // 仅从缓存获取
        NETWORK_ONLY,         // 仅从网络获取
        CACHE_FIRST,          // 缓存优先，缓存不存在时从网络获取
        NETWORK_FIRST,        // 网络优先，网络失败时从缓存获取
        CACHE_THEN_NETWORK    // 先从缓存获取，然后从网络更新
    }

    /**
     * 根据策略获取数据
     *
     * @param strategy 缓存策略
     * @param cacheCall 从缓存获取数据的方法
     * @param networkCall 从网络获取数据的方法
     * @param saveToCache 保存数据到缓存的方法
     * @return 数据流
     */
    protected fun <T> getDataWithStrategy(
        strategy: CacheStrategy,
        cacheCall: suspend () -> T?,
        networkCall: suspend () -> T,
        saveToCache: suspend (T) -> Unit = { }
    ): Flow<Resource<T>> {
        // Each strategy emits its own sequence; every network call that succeeds is followed by
        // `saveToCache` before `Success` is emitted.
        return flow {
            when (strategy) {
                // This is the only strategy that emits no `Loading` state and never touches the
                // network.
                CacheStrategy.CACHE_ONLY -> {
                    val cachedData = cacheCall()
                    if (cachedData != null) {
                        emit(Resource.Success(cachedData))
                    } else {
                        emit(Resource.Error(message = "无缓存数据"))
                    }
                }
                
                CacheStrategy.NETWORK_ONLY -> {
                    emit(Resource.Loading())
                    try {
                        val networkData = networkCall()
                        saveToCache(networkData)
                        emit(Resource.Success(networkData))
                    } catch (e: Exception) {
                        emit(handleApiException(e))
                    }
                }
                
                // A cache hit ends the flow at once, so the network is called only when
                // `cacheCall` returns null.
                CacheStrategy.CACHE_FIRST -> {
                    val cachedData = cacheCall()
                    if (cachedData != null) {
                        emit(Resource.Success(cachedData))
                    } else {
                        emit(Resource.Loading())
                        try {
                            val networkData = networkCall()
                            saveToCache(networkData)
                            emit(Resource.Success(networkData))
                        } catch (e: Exception) {
                            emit(handleApiException(e))
                        }
                    }
                }
                
                // A failed network call falls back to the cache; the mapped error is emitted only
                // when the cache is also empty.
                CacheStrategy.NETWORK_FIRST -> {
                    emit(Resource.Loading())
                    try {
                        val networkData = networkCall()
                        saveToCache(networkData)
                        emit(Resource.Success(networkData))
                    } catch (e: Exception) {
                        // The cache is read only after the network has failed, not before.
                        val cachedData = cacheCall()
                        if (cachedData != null) {
                            emit(Resource.Success(cachedData))
                        } else {
                            emit(handleApiException(e))
                        }
                    }
                }
                
                // Cached data is read before the network call and is also the fallback, so both
                // uses see the same value.
                CacheStrategy.CACHE_THEN_NETWORK -> {
                    val cachedData = cacheCall()
                    if (cachedData != null) {
                        // With a cache hit, the collector first receives `Loading(cached)` and
                        // then `Success(network)`; the cached value never appears as `Success`
                        // unless the network call fails.
                        emit(Resource.Loading(cachedData))
                    } else {
                        emit(Resource.Loading())
                    }
                    
                    try {
                        val networkData = networkCall()
                        saveToCache(networkData)
                        emit(Resource.Success(networkData))
                    } catch (e: Exception) {
                        if (cachedData != null) {
                            emit(Resource.Success(cachedData))
                        } else {
                            emit(handleApiException(e))
                        }
                    }
                }
            }
        }.catch { e ->
            emit(handleApiException(e as? Exception ?: Exception(e)))
        }.flowOn(Dispatchers.IO)
    }

    /**
     * 检查网络连接状态
     */
    protected fun isNetworkAvailable(): Boolean {
        // Any exception while reading the status counts as offline, so this call never throws.
        return try {
            // A non-null `currentEnvironment` is taken to mean the network is available.
            NetworkManager.getStatus().currentEnvironment != null
        } catch (e: Exception) {
            LogManager.w("[%s] 检查网络状态失败: %s", TAG, e.message)
            false
        }
    }

    /**
     * 记录数据操作日志
     *
     * @param operation 操作类型
     * @param details 操作详情
     */
    protected fun logOperation(operation: String, details: String = "") {
        // `this::class.simpleName` logs the concrete repository subclass, so lines from different
        // repositories can be told apart.
        LogManager.d("[%s] %s %s", this::class.simpleName, operation, details)
    }
}
