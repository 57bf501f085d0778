/*
 * Routes payment requests to a strategy per payment type and publishes each step of the payment as
 * a state in a single StateFlow. Strategies live in a concurrent map that is filled either by
 * registerStrategy or, on first lookup, by the factory. A pay call publishes loading first. It
 * then publishes error if the strategy is missing, unavailable or the request is invalid;
 * otherwise it publishes paying, then the state matching the strategy's result. init must run
 * before pay and the availability queries, which otherwise throw. cleanup releases cached
 * strategies, resets the state to idle and clears the flag so init can run again.
 */
package com.evdanex.roadtravel.basiclibrary.payment.core

import android.content.Context
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.payment.config.PaymentConfig
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentRequest
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentResult
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentState
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentType
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 支付管理器
 * 统一管理所有支付方式的入口，负责支付流程的协调和状态管理
 *
 * 功能特性：
 * - 统一的支付接口
 * - 支付状态管理
 * - 支付策略管理
 * - 生命周期管理
 * - 错误处理
 */
object PaymentManager {

    private const val TAG = "PaymentManager %s"

    // 支付策略缓存
    private val paymentStrategies = ConcurrentHashMap<PaymentType, PaymentStrategy>()

    // 支付状态流
    private val _paymentState = MutableStateFlow(PaymentState.idle())
    /**
     * Read-only view for collectors; only this object writes through the mutable flow, and
     * collectors observe the latest value, not every intermediate one.
     */
    val paymentState: StateFlow<PaymentState> = _paymentState.asStateFlow()

    // 初始化标志
    private var isInitialized = false

    /**
     * 初始化支付管理器
     * @param context 应用上下文
     * @param debugMode 是否为调试模式
     */
    fun init(context: Context, debugMode: Boolean = false) {
        // A repeated init is a logged no-op, so a different debugMode passed the second time is
        // ignored unless cleanup runs first.
        if (isInitialized) {
            LogManager.w(TAG, "PaymentManager已经初始化，跳过重复初始化")
            return
        }

        try {
            // 初始化支付配置
        PaymentConfig.init(context, debugMode)

        // 初始化支付工厂
        PaymentFactory.init()

            // Set only after both config and factory setup succeed, so a failed init leaves the
            // manager uninitialized and a later init can retry.
            isInitialized = true

            LogManager.i("PaymentManager %s", "支付管理器初始化完成 - 调试模式: $debugMode")

        } catch (e: Exception) {
            LogManager.e(TAG, "支付管理器初始化失败", e)
            // Rethrown after logging so the caller sees the failure instead of a half-initialized
            // manager.
            throw e
        }
    }

    /**
     * 注册自定义支付策略
     * @param strategy 支付策略实现
     */
    fun registerStrategy(strategy: PaymentStrategy) {
        val paymentType = strategy.getPaymentType()
        // Overwrites any strategy already cached for this type, including one the factory created
        // earlier, so later lookups return the registered one.
        paymentStrategies[paymentType] = strategy
        LogManager.d(TAG, "注册支付策略: ${paymentType.name}")
    }

    /**
     * 获取支付策略
     * @param type 支付方式类型
     * @return 支付策略实例
     */
    fun getStrategy(type: PaymentType): PaymentStrategy? {
        // A cached strategy wins; on a miss the factory is asked and its result is cached.
        return paymentStrategies[type] ?: createStrategy(type)
    }

    /**
     * 创建支付策略
     * @param type 支付方式类型
     * @return 支付策略实例
     */
    private fun createStrategy(type: PaymentType): PaymentStrategy? {
        return try {
            // A null from the factory is not cached, so the next lookup asks the factory again; a
            // thrown exception becomes null, which pay reports as STRATEGY_NOT_FOUND.
            PaymentFactory.createStrategy(type)?.also { strategy ->
                paymentStrategies[type] = strategy
            }
        } catch (e: Exception) {
            LogManager.e(TAG, "创建支付策略失败: ${type.name}", e)
            null
        }
    }

    /**
     * 执行支付
     * @param context 应用上下文
     * @param type 支付方式
     * @param request 支付请求参数
     * @return 支付结果
     */
    suspend fun pay(
        context: Context,
        type: PaymentType,
        request: PaymentRequest
    ): PaymentResult = withContext(Dispatchers.IO) {

        // Throws IllegalStateException to the caller before any state is published, rather than
        // returning an error result.
        checkInitialized()

        // 更新支付状态为加载中
        updatePaymentState(
            PaymentState.loading(
                paymentType = type,
                orderId = request.orderId,
                message = "准备支付..."
            )
        )

        // 获取支付策略
        val strategy = getStrategy(type)
            ?: return@withContext PaymentResult.Error(
                orderId = request.orderId,
                paymentType = type,
                errorCode = "STRATEGY_NOT_FOUND",
                errorMessage = "不支持的支付方式: ${type.name}"
            ).also { updatePaymentState(PaymentState.error(it)) }

        // 检查支付方式可用性
        if (!strategy.isAvailable(context)) {
            // The checks run in order: strategy lookup, device availability, request validity. The
            // first failure publishes an error state and returns its result, so the paying state
            // is never reached.
            val errorResult = PaymentResult.Error(
                orderId = request.orderId,
                paymentType = type,
                errorCode = "PAYMENT_UNAVAILABLE",
                errorMessage = "支付方式不可用: ${type.name}"
            )
            updatePaymentState(PaymentState.error(errorResult))
            return@withContext errorResult
        }

        // 验证支付请求参数
        if (!request.isValid()) {
            val errorResult = PaymentResult.Error(
                orderId = request.orderId,
                paymentType = type,
                errorCode = "INVALID_REQUEST",
                errorMessage = "支付请求参数无效"
            )
            updatePaymentState(PaymentState.error(errorResult))
            return@withContext errorResult
        }

        // 更新支付状态为支付中
        updatePaymentState(
            PaymentState.paying(
                paymentType = type,
                orderId = request.orderId,
                amount = request.getAmountString()
            )
        )

        // The timeout is read from PaymentConfig on each call. TimeoutCancellationException
        // subclasses CancellationException, so its catch must come first. For example, a strategy
        // that outlasts the timeout yields PAYMENT_TIMEOUT rather than a Cancel result.
        val result: PaymentResult = try {
            // 设置支付超时
            withTimeout(PaymentConfig.getPaymentTimeoutMs()) {
                strategy.pay(context, request)
            }
        } catch (e: TimeoutCancellationException) {
            PaymentResult.Error(
                orderId = request.orderId,
                paymentType = type,
                errorCode = "PAYMENT_TIMEOUT",
                errorMessage = "支付超时",
                cause = e
            )
        } catch (e: CancellationException) {
            // Any other CancellationException thrown while the strategy runs is returned as a
            // Cancel result instead of being rethrown.
            PaymentResult.Cancel(
                orderId = request.orderId,
                paymentType = type,
                reason = "支付已取消"
            )
        } catch (e: Exception) {
            // Falls back to a fixed message when the exception has none.
            PaymentResult.Error(
                orderId = request.orderId,
                paymentType = type,
                errorCode = "PAYMENT_ERROR",
                errorMessage = e.message ?: "支付过程中发生错误",
                cause = e
            )
        }

        // 更新支付状态
        updatePaymentStateByResult(result)

        // The state flow already holds the final state before this value is returned to the
        // caller.
        result
    }

    /**
     * 获取可用的支付方式列表
     * @param context 应用上下文
     * @return 可用支付方式列表
     */
    suspend fun getAvailablePaymentTypes(context: Context): List<PaymentType> = withContext(Dispatchers.IO) {
        checkInitialized()

        val availableTypes = mutableListOf<PaymentType>()

        // Walks every enum value in declaration order, so the returned list keeps that order.
        // Disabled types are skipped before lookup, so they never cause factory creation here.
        PaymentType.values().forEach { paymentType ->
            if (PaymentConfig.isPaymentTypeEnabled(paymentType)) {
                val strategy = getStrategy(paymentType)
                // A missing strategy and an unavailable one both leave the type out.
                if (strategy?.isAvailable(context) == true) {
                    availableTypes.add(paymentType)
                }
            }
        }

        availableTypes
    }

    /**
     * 检查支付方式是否可用
     * @param context 应用上下文
     * @param type 支付方式
     * @return 是否可用
     */
    suspend fun isPaymentTypeAvailable(
        context: Context,
        type: PaymentType
    ): Boolean = withContext(Dispatchers.IO) {
        checkInitialized()

        // The config check runs before any strategy lookup; pay itself checks only strategy
        // availability, not this config flag.
        if (!PaymentConfig.isPaymentTypeEnabled(type)) {
            return@withContext false
        }

        val strategy = getStrategy(type)
        strategy?.isAvailable(context) ?: false
    }

    /**
     * 重置支付状态为空闲
     */
    fun resetPaymentState() {
        _paymentState.value = PaymentState.idle()
    }

    /**
     * 更新支付状态
     * @param newState 新的支付状态
     */
    internal fun updatePaymentState(newState: PaymentState) {
        // No transition rules apply: any state replaces the current one.
        _paymentState.value = newState
    }

    /**
     * 根据支付结果更新状态
     * @param result 支付结果
     */
    internal fun updatePaymentStateByResult(result: PaymentResult) {
        // Each result subtype maps to the state of the same kind, carrying the result along.
        when (result) {
            is PaymentResult.Success -> {
                updatePaymentState(PaymentState.success(result))
            }
            is PaymentResult.Processing -> {
                updatePaymentState(PaymentState.processing(result))
            }
            is PaymentResult.Error -> {
                updatePaymentState(PaymentState.error(result))
            }
            is PaymentResult.Cancel -> {
                updatePaymentState(PaymentState.cancelled(result))
            }
        }
    }

    /**
     * 检查是否已初始化
     */
    internal fun checkInitialized() {
        if (!isInitialized) {
            throw IllegalStateException("PaymentManager未初始化，请先调用init()方法")
        }
    }

    /**
     * 清理支付管理器资源
     */
    fun cleanup() {
        // 清理支付策略
        paymentStrategies.values.forEach { it.cleanup() }
        // The cache is emptied only after every strategy's cleanup returns; if one throws, the
        // loop stops and the cache, state and flag are left as they were.
        paymentStrategies.clear()

        // 重置支付状态
        resetPaymentState()

        // 重置初始化标志
        isInitialized = false

        LogManager.d(TAG, "支付管理器资源已清理")
    }
}
