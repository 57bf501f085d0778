/*
 * Runs payments for the UI and publishes their progress through three read-only flows: the current
 * state, the list of usable payment types and the latest result. init prepares the repository and
 * then loads the payment types. startPayment moves the state to loading, awaits
 * PaymentManager.pay, stores the result, derives the state from it, fires the callback and finally
 * reports the result to the repository. The most recent request is kept so that retryPayment can
 * resend it for the same order. All work runs in viewModelScope, so it stops when the ViewModel is
 * cleared.
 */
package com.evdanex.roadtravel.basiclibrary.payment.state

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.payment.core.PaymentCallback
import com.evdanex.roadtravel.basiclibrary.payment.core.PaymentManager
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentRequest
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentResult
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentState
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentType
import com.evdanex.roadtravel.basiclibrary.payment.repository.PaymentRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 支付ViewModel
 * 管理支付状态，提供支付操作接口
 */
class PaymentViewModel : ViewModel() {

    companion object {
        private const val TAG = "PaymentViewModel %s"
    }

    // 支付状态
    private val _paymentState = MutableStateFlow(com.evdanex.roadtravel.basiclibrary.payment.models.PaymentState.idle())
    /**
     * Read-only view of the state; only this class writes the backing flow.
     */
    val paymentState: StateFlow<com.evdanex.roadtravel.basiclibrary.payment.models.PaymentState> = _paymentState.asStateFlow()

    // 可用支付方式
    private val _availablePaymentTypes = MutableStateFlow<List<PaymentType>>(emptyList())
    val availablePaymentTypes: StateFlow<List<PaymentType>> = _availablePaymentTypes.asStateFlow()

    // 支付结果
    private val _paymentResult = MutableStateFlow<PaymentResult?>(null)
    /**
     * Null before any payment finishes, and null again after resetPaymentState.
     */
    val paymentResult: StateFlow<PaymentResult?> = _paymentResult.asStateFlow()

    // 支付仓库
    private val paymentRepository = PaymentRepository.getInstance()

    // 最近一次支付请求（重试时沿用）
    private var lastRequest: PaymentRequest? = null

    /**
     * 初始化ViewModel
     */
    fun init(context: Context) {
        // The repository init must finish before the types load; if it throws, loading is skipped
        // and the type list stays empty. loadAvailablePaymentTypes handles its own failures, so
        // only repository or logging failures reach the catch below.
        viewModelScope.launch {
            try {
                // 初始化支付仓库
                paymentRepository.init(context)

                // 加载可用支付方式
                loadAvailablePaymentTypes(context)

                LogManager.d(TAG, "PaymentViewModel初始化完成")
            } catch (e: Exception) {
                LogManager.e(TAG, "PaymentViewModel初始化失败", e)
                // The failure is published only as an error state with code INIT_ERROR; the result
                // flow is left unchanged.
                updatePaymentState(
                    com.evdanex.roadtravel.basiclibrary.payment.models.PaymentState.error(
                        com.evdanex.roadtravel.basiclibrary.payment.models.PaymentResult.Error(
                            orderId = "",
                            paymentType = PaymentType.ALIPAY,
                            errorCode = "INIT_ERROR",
                            errorMessage = "支付模块初始化失败: ${e.message}",
                            cause = e
                        )
                    )
                )
            }
        }
    }

    /**
     * 加载可用支付方式
     */
    private suspend fun loadAvailablePaymentTypes(context: Context) {
        try {
            val availableTypes = PaymentManager.getAvailablePaymentTypes(context)
            _availablePaymentTypes.value = availableTypes

            LogManager.d(TAG, "可用支付方式: ${availableTypes.map { it.name }}")
        } catch (e: Exception) {
            LogManager.e(TAG, "加载可用支付方式失败", e)
            // On failure the list is set to empty rather than left as it was, so observers see no
            // usable types instead of an earlier list.
            _availablePaymentTypes.value = emptyList()
        }
    }

    /**
     * 开始支付
     */
    fun startPayment(
        context: Context,
        paymentType: PaymentType,
        request: PaymentRequest,
        callback: PaymentCallback? = null
    ) {
        // Stored before launching, so a retry called right after this returns already sees this
        // request, even if the coroutine has not started yet.
        lastRequest = request
        viewModelScope.launch {
            // The try also covers the callbacks: an exception thrown by any callback lands in the
            // catch and replaces the stored result with a PAYMENT_EXCEPTION error.
            try {
                LogManager.d(TAG, "开始支付 - 类型: ${paymentType.name}, 订单: ${request.orderId}")

                // 更新状态为加载中
                updatePaymentState(
                    PaymentState.loading(
                        paymentType = paymentType,
                        orderId = request.orderId,
                        message = "准备支付..."
                    )
                )

                // 通知回调支付开始
                callback?.onPaymentStart(request.orderId, paymentType)

                // 执行支付
                val result = PaymentManager.pay(context, paymentType, request)

                // 更新支付结果
                _paymentResult.value = result

                // 根据结果更新状态
                updatePaymentStateByResult(result)

                // 通知回调结果
                when (result) {
                    is PaymentResult.Success -> callback?.onPaymentSuccess(result)
                    is PaymentResult.Cancel -> callback?.onPaymentCancel(result)
                    is PaymentResult.Error -> callback?.onPaymentError(result)
                    is PaymentResult.Processing -> callback?.onPaymentProcessing(result)
                }

                // 通知支付结果
                notifyPaymentResult(request.orderId, result)

            } catch (e: Exception) {
                LogManager.e(TAG, "支付过程异常", e)

                val errorResult = PaymentResult.Error(
                    orderId = request.orderId,
                    paymentType = paymentType,
                    errorCode = "PAYMENT_EXCEPTION",
                    errorMessage = e.message ?: "支付过程发生异常",
                    cause = e
                )

                // As in the normal path, the result is set before the state; this path does not
                // report to the repository.
                _paymentResult.value = errorResult
                updatePaymentState(PaymentState.error(errorResult))

                callback?.onPaymentError(errorResult)
            }
        }
    }

    /**
     * 简化支付方法
     */
    fun startPayment(
        context: Context,
        paymentType: PaymentType,
        request: PaymentRequest,
        onResult: (PaymentResult) -> Unit
    ) {
        // Every result subclass is routed to the one lambda, so the caller gets a single call per
        // payment whatever the outcome.
        startPayment(context, paymentType, request, object : PaymentCallback {
            override fun onPaymentSuccess(result: PaymentResult.Success) = onResult(result)
            override fun onPaymentCancel(result: PaymentResult.Cancel) = onResult(result)
            override fun onPaymentError(result: PaymentResult.Error) = onResult(result)
            override fun onPaymentProcessing(result: PaymentResult.Processing) = onResult(result)
        })
    }

    /**
     * 重置支付状态
     */
    fun resetPaymentState() {
        // Only the state and the result are cleared; lastRequest and the available types are kept.
        _paymentState.value = PaymentState.idle()
        _paymentResult.value = null
        LogManager.d(TAG, "支付状态已重置")
    }

    /**
     * 检查支付方式可用性
     */
    fun checkPaymentTypeAvailable(context: Context, paymentType: PaymentType) {
        viewModelScope.launch {
            try {
                // The answer is only logged; no flow or return value carries it to the caller.
                val isAvailable = PaymentManager.isPaymentTypeAvailable(context, paymentType)
                LogManager.d(TAG, "支付方式 ${paymentType.name} 可用性: $isAvailable")
            } catch (e: Exception) {
                LogManager.e(TAG, "检查支付方式可用性失败", e)
            }
        }
    }

    /**
     * 获取当前支付状态
     */
    fun getCurrentPaymentState(): PaymentState = _paymentState.value

    /**
     * 获取最近支付结果
     */
    fun getLastPaymentResult(): PaymentResult? = _paymentResult.value

    /**
     * 重试支付
     */
    fun retryPayment(
        context: Context,
        callback: PaymentCallback? = null
    ) {
        val currentState = _paymentState.value
        val paymentType = currentState.paymentType
        val orderId = currentState.orderId

        // Retry needs a state that allows it and still names both the type and the order. Example:
        // with an error state for order A1 and lastRequest for A1, that request is resent
        // unchanged. If lastRequest names another order, a simple request is built from the state
        // instead.
        if (currentState.canRetry && paymentType != null && orderId != null) {
            // 沿用该订单最近一次的支付请求；没有时才由状态重建，金额无法解析时使用0.0
            val amountDouble = currentState.amount?.toDoubleOrNull() ?: 0.0
            // Failed and cancelled states carry no amount, so rebuilding from state alone gives 0.0,
            // which the request check refuses.
            val request = lastRequest?.takeIf { it.orderId == orderId }
                ?: PaymentRequest.Companion.simple(orderId, amountDouble, "重试支付")
            // startPayment records the request as lastRequest again, so repeated retries keep
            // reusing it.
            startPayment(context, paymentType, request, callback)
        } else {
            LogManager.w(TAG, "当前状态不支持重试支付")
        }
    }

    /**
     * 通知支付结果
     */
    private suspend fun notifyPaymentResult(orderId: String, result: PaymentResult) {
        // A failed Result and a thrown exception are both only logged, so a notify problem never
        // reaches startPayment's catch and never changes the published state or result.
        try {
            val notifyResult = paymentRepository.notifyPaymentResult(orderId, result)

            if (notifyResult.isSuccess) {
                LogManager.d(TAG, "支付结果通知成功: $orderId")
            } else {
                LogManager.w(TAG, "支付结果通知失败: ${notifyResult.exceptionOrNull()?.message}")
            }
        } catch (e: Exception) {
            LogManager.e(TAG, "通知支付结果异常", e)
        }
    }

    /**
     * 更新支付状态
     */
    private fun updatePaymentState(state: PaymentState) {
        // Every state change in this class goes through here, except resetPaymentState, which
        // writes the flow directly.
        _paymentState.value = state
        LogManager.d(TAG, "支付状态更新: ${state.status}")
    }

    /**
     * 根据支付结果更新状态
     */
    private fun updatePaymentStateByResult(result: PaymentResult) {
        // Each of the four result kinds maps to the state factory for the same outcome, so the
        // state mirrors the result just stored in the result flow.
        when (result) {
            is PaymentResult.Success -> updatePaymentState(PaymentState.success(result))
            is PaymentResult.Cancel -> updatePaymentState(PaymentState.cancelled(result))
            is PaymentResult.Error -> updatePaymentState(PaymentState.error(result))
            is PaymentResult.Processing -> updatePaymentState(PaymentState.processing(result))
        }
    }

    /**
     * ViewModel销毁时调用
     */
    override fun onCleared() {
        // This only logs. Coroutines launched in viewModelScope, such as a pending payment, are
        // cancelled by the lifecycle library when the ViewModel is cleared.
        super.onCleared()
        LogManager.d(TAG, "PaymentViewModel资源已清理")
    }
}
