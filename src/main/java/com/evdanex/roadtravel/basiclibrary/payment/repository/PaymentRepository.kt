/*
 * Wraps a PaymentApiService in coroutine methods that create payment orders, query order status,
 * report payment outcomes, and request and query refunds, each returning a Kotlin Result. The
 * single instance comes from getInstance, and init must run before any call, because getApiService
 * throws while the service field is null. init builds the service through RetrofitInstance; if
 * that throws, it substitutes an in-memory implementation that waits a fixed delay and then
 * answers with canned data. Every call runs on Dispatchers.IO and counts as successful only when
 * isSuccess is true and data is non-null. cleanup clears both the service and the singleton.
 */
package com.evdanex.roadtravel.basiclibrary.payment.repository

import android.content.Context
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.network.RetrofitInstance
import com.evdanex.roadtravel.basiclibrary.network.models.ApiResponse
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentRequest
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentResult
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentType
import com.evdanex.roadtravel.basiclibrary.payment.utils.PaymentUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 支付仓库类
 *
 * 负责处理所有与支付相关的网络请求和数据管理
 * - 创建支付订单
 * - 查询订单状态
 * - 支付结果通知
 * - 退款申请及查询
 *
 * 采用单例模式设计，使用ApiResponse统一处理API响应
 */
class PaymentRepository private constructor() {

    /**
     * 支付相关API服务实例
     */
    private var paymentApiService: PaymentApiService? = null

    /**
     * 初始化支付仓库
     * @param context 应用上下文
     */
    fun init(context: Context) {
        // Whichever branch runs, the field ends up non-null after init: either the Retrofit
        // service or the local object from createMockPaymentApiService. The caller gets no return
        // value telling them which, only the debug or warning log.
        try {
            paymentApiService = RetrofitInstance.getInstance(context)
                .createService(PaymentApiService::class.java)
            LogManager.d(TAG, "支付仓库初始化完成")
        } catch (e: Exception) {
            LogManager.e(TAG, "支付仓库初始化失败", e)
            // 模拟支付API服务实现
            paymentApiService = createMockPaymentApiService()
            LogManager.w(TAG, "使用模拟支付API服务")
        }
    }

    /**
     * 创建支付订单
     *
     * @param paymentType 支付类型
     * @param request 统一支付请求
     * @return 成功时返回支付订单响应，失败时返回异常
     */
    suspend fun createPaymentOrder(
        paymentType: PaymentType,
        request: PaymentRequest
    ): Result<PaymentOrderResponse> {
        // The try block is the lambda's last expression, so its Result is what withContext
        // returns. Any exception becomes a failure value instead of propagating to the caller.
        return withContext(Dispatchers.IO) {
            try {
                // If init has not run, getApiService throws IllegalStateException here. The catch
                // below turns it into Result.failure, so callers see an ordinary failure and not a
                // crash.
                val apiService = getApiService()
                // Maps the request to the wire model. The amount is formatted by
                // request.getAmountString(), and the payment type is sent as the enum constant's
                // name. That name is the same string the local service compares against "ALIPAY"
                // and "WECHAT_PAY".
                val createRequest = CreatePaymentOrderRequest(
                    orderId = request.orderId,
                    amount = request.getAmountString(),
                    title = request.title,
                    description = request.description,
                    paymentType = paymentType.name,
                    notifyUrl = request.notifyUrl,
                    returnUrl = request.returnUrl,
                    extraParams = request.extraParams
                )
                val response = apiService.createPaymentOrder(createRequest)

                // Both checks are needed: a response whose isSuccess is true but whose data is
                // null still takes the failure branch. In that branch response.message is wrapped
                // in a plain Exception.
                if (response.isSuccess && response.data != null) {
                    LogManager.d(TAG, "创建支付订单成功: ${request.orderId}")
                    Result.success(response.data)
                } else {
                    val errorMsg = "创建支付订单失败: ${response.message}"
                    LogManager.e(TAG, errorMsg)
                    Result.failure(Exception(response.message))
                }
            } catch (e: Exception) {
                LogManager.e(TAG, "创建支付订单异常", e)
                Result.failure(e)
            }
        }
    }

    /**
     * 获取支付订单状态
     *
     * @param orderId 订单ID
     * @return 成功时返回订单状态，失败时返回异常
     */
    suspend fun getPaymentOrderStatus(orderId: String): Result<PaymentOrderStatusResponse> {
        // Same pattern as order creation: an IO dispatcher, a success only with non-null data, and
        // both exceptions and server errors folded into Result.failure.
        return withContext(Dispatchers.IO) {
            try {
                val apiService = getApiService()
                val response = apiService.getPaymentOrderStatus(orderId)

                if (response.isSuccess && response.data != null) {
                    LogManager.d(TAG, "查询订单状态成功: $orderId")
                    Result.success(response.data)
                } else {
                    val errorMsg = "查询订单状态失败: ${response.message}"
                    LogManager.e(TAG, errorMsg)
                    Result.failure(Exception(response.message))
                }
            } catch (e: Exception) {
                LogManager.e(TAG, "查询订单状态异常", e)
                Result.failure(e)
            }
        }
    }

    /**
     * 通知支付结果
     *
     * @param orderId 订单ID
     * @param result 支付结果
     * @return 成功时返回通知响应，失败时返回异常
     */
    suspend fun notifyPaymentResult(
        orderId: String,
        result: PaymentResult
    ): Result<PaymentNotifyResponse> {
        return withContext(Dispatchers.IO) {
            try {
                val apiService = getApiService()
                // Builds one notify request per PaymentResult subtype, with status "SUCCESS",
                // "CANCELLED" or "FAILED". Success carries the transaction id, amount, its own
                // timestamp and extraData. Cancel and Error send empty transaction id and amount,
                // stamped with the current time. Error also puts errorCode and errorMessage into
                // extraData. Any other subtype throws IllegalArgumentException, which the catch
                // below returns as a failure.
                val notifyRequest = when (result) {
                    is PaymentResult.Success -> PaymentNotifyRequest(
                        orderId = orderId,
                        transactionId = result.transactionId,
                        amount = result.amount,
                        paymentType = result.paymentType.name,
                        status = "SUCCESS",
                        payTime = result.timestamp,
                        extraData = result.extraData
                    )

                    is PaymentResult.Cancel -> PaymentNotifyRequest(
                        orderId = orderId,
                        transactionId = "",
                        amount = "",
                        paymentType = result.paymentType.name,
                        status = "CANCELLED",
                        payTime = System.currentTimeMillis()
                    )

                    is PaymentResult.Error -> PaymentNotifyRequest(
                        orderId = orderId,
                        transactionId = "",
                        amount = "",
                        paymentType = result.paymentType.name,
                        status = "FAILED",
                        payTime = System.currentTimeMillis(),
                        extraData = mapOf(
                            "errorCode" to result.errorCode,
                            "errorMessage" to result.errorMessage
                        )
                    )

                    else -> throw IllegalArgumentException("不支持的支付结果类型")
                }

                val response = apiService.notifyPaymentResult(notifyRequest)

                if (response.isSuccess && response.data != null) {
                    LogManager.d(TAG, "支付结果通知成功: $orderId")
                    Result.success(response.data)
                } else {
                    val errorMsg = "支付结果通知失败: ${response.message}"
                    LogManager.e(TAG, errorMsg)
                    Result.failure(Exception(response.message))
                }
            } catch (e: Exception) {
                LogManager.e(TAG, "支付结果通知异常", e)
                Result.failure(e)
            }
        }
    }

    /**
     * 申请退款
     *
     * @param orderId 订单ID
     * @param refundId 退款ID
     * @param refundAmount 退款金额（字符串格式）
     * @param refundReason 退款原因
     * @param notifyUrl 退款结果通知地址
     * @return 成功时返回退款响应，失败时返回异常
     */
    suspend fun requestRefund(
        orderId: String,
        refundId: String,
        refundAmount: String,
        refundReason: String,
        notifyUrl: String? = null
    ): Result<RefundResponse> {
        return withContext(Dispatchers.IO) {
            try {
                val apiService = getApiService()
                // refundAmount is passed through exactly as given, unlike createPaymentOrder,
                // which formats the amount itself. notifyUrl defaults to null when the caller
                // omits it.
                val refundRequest = RefundRequest(
                    orderId = orderId,
                    refundId = refundId,
                    refundAmount = refundAmount,
                    refundReason = refundReason,
                    notifyUrl = notifyUrl
                )

                val response = apiService.requestRefund(refundRequest)

                if (response.isSuccess && response.data != null) {
                    LogManager.d(TAG, "申请退款成功: $refundId")
                    Result.success(response.data)
                } else {
                    val errorMsg = "申请退款失败: ${response.message}"
                    LogManager.e(TAG, errorMsg)
                    Result.failure(Exception(response.message))
                }
            } catch (e: Exception) {
                LogManager.e(TAG, "申请退款异常", e)
                Result.failure(e)
            }
        }
    }

    /**
     * 查询退款状态
     *
     * @param refundId 退款ID
     * @return 成功时返回退款状态，失败时返回异常
     */
    suspend fun getRefundStatus(refundId: String): Result<RefundStatusResponse> {
        return withContext(Dispatchers.IO) {
            try {
                val apiService = getApiService()
                val response = apiService.getRefundStatus(refundId)

                if (response.isSuccess && response.data != null) {
                    LogManager.d(TAG, "查询退款状态成功: $refundId")
                    Result.success(response.data)
                } else {
                    val errorMsg = "查询退款状态失败: ${response.message}"
                    LogManager.e(TAG, errorMsg)
                    Result.failure(Exception(response.message))
                }
            } catch (e: Exception) {
                LogManager.e(TAG, "查询退款状态异常", e)
                Result.failure(e)
            }
        }
    }

    /**
     * 获取支付API服务实例
     * @throws IllegalStateException 如果PaymentRepository未初始化
     */
    private fun getApiService(): PaymentApiService {
        // Guards every public call. Together with the catch blocks, an uninitialised repository or
        // one already cleaned up yields Result.failure with the message "PaymentRepository未初始化".
        if (paymentApiService == null) {
            throw IllegalStateException("PaymentRepository未初始化")
        }
        return paymentApiService!!
    }

    /**
     * 创建模拟支付API服务实现
     */
    private fun createMockPaymentApiService(): PaymentApiService {
        return object : PaymentApiService {
            override suspend fun createPaymentOrder(request: CreatePaymentOrderRequest): ApiResponse<PaymentOrderResponse> {
                kotlinx.coroutines.delay(1000)
                // The type string picks the parameter format: "ALIPAY" gets an ampersand-joined
                // key=value string, "WECHAT_PAY" gets a JSON object, and any other type gets the
                // fixed JSON {"mock": true}.
                val mockOrderInfo = when (request.paymentType) {
                    "ALIPAY" -> generateMockAlipayParams(request)
                    "WECHAT_PAY" -> generateMockWeChatParams(request)
                    else -> """{"mock": true}"""
                }
                // expireTime is set to the current time plus 30 * 60 * 1000 = 1,800,000 ms, which
                // is thirty minutes ahead.
                return ApiResponse.success(
                    PaymentOrderResponse(
                        orderId = request.orderId,
                        paymentParams = mockOrderInfo,
                        expireTime = System.currentTimeMillis() + 30 * 60 * 1000,
                        paymentType = request.paymentType
                    )
                )
            }

            /**
             * The reply has no branches, so it returns status "PENDING", amount "0.01" and type
             * "MOCK" for every order id. Only the id itself is echoed back.
             */
            override suspend fun getPaymentOrderStatus(orderId: String): ApiResponse<PaymentOrderStatusResponse> {
                kotlinx.coroutines.delay(500)
                return ApiResponse.success(
                    PaymentOrderStatusResponse(
                        orderId = orderId,
                        status = "PENDING",
                        amount = "0.01",
                        paymentType = "MOCK"
                    )
                )
            }

            override suspend fun notifyPaymentResult(request: PaymentNotifyRequest): ApiResponse<PaymentNotifyResponse> {
                kotlinx.coroutines.delay(300)
                return ApiResponse.success(
                    PaymentNotifyResponse(
                        success = true,
                        message = "通知成功"
                    )
                )
            }

            /**
             * Echoes the request's refundId and refundAmount, reports status "SUCCESS" and stamps
             * the current time as the refund time.
             */
            override suspend fun requestRefund(request: RefundRequest): ApiResponse<RefundResponse> {
                kotlinx.coroutines.delay(1000)
                return ApiResponse.success(
                    RefundResponse(
                        refundId = request.refundId,
                        status = "SUCCESS",
                        refundAmount = request.refundAmount,
                        refundTime = System.currentTimeMillis()
                    )
                )
            }

            /**
             * Returns the fixed orderId "MOCK_ORDER" and amount "0.01" whatever refundId is asked
             * for.
             */
            override suspend fun getRefundStatus(refundId: String): ApiResponse<RefundStatusResponse> {
                kotlinx.coroutines.delay(500)
                return ApiResponse.success(
                    RefundStatusResponse(
                        refundId = refundId,
                        orderId = "MOCK_ORDER",
                        status = "SUCCESS",
                        refundAmount = "0.01"
                    )
                )
            }
        }
    }

    /**
     * 生成模拟支付宝支付参数
     */
    private fun generateMockAlipayParams(request: CreatePaymentOrderRequest): String {
        // biz_content is itself a JSON string produced by PaymentUtils.toJsonString and nested as
        // one value. The sign value is a fixed prefix followed by
        // PaymentUtils.generateNonceStr(16).
        val params = mapOf(
            "app_id" to "2021000000000000",
            "method" to "alipay.trade.app.pay",
            "charset" to "UTF-8",
            "sign_type" to "RSA2",
            "timestamp" to PaymentUtils.getCurrentTimestamp(),
            "version" to "1.0",
            "biz_content" to PaymentUtils.toJsonString(
                mapOf(
                    "out_trade_no" to request.orderId,
                    "total_amount" to request.amount,
                    "subject" to request.title,
                    "product_code" to "QUICK_MSECURITY_PAY"
                )
            ),
            "sign" to "mock_signature_${PaymentUtils.generateNonceStr(16)}"
        )

        // Joins the entries in mapOf's insertion order, inserting values as-is; for example,
        // entries a=1 and b=2 produce "a=1&b=2". The JSON in biz_content therefore appears inline
        // in the result.
        return params.map { (key, value) -> "$key=$value" }.joinToString("&")
    }

    /**
     * 生成模拟微信支付参数
     */
    private fun generateMockWeChatParams(request: CreatePaymentOrderRequest): String {
        // prepayId and sign each get their own generateNonceStr(16) value, while nonceStr uses the
        // no-argument overload.
        val params = mapOf(
            "appId" to "wx1234567890abcdef",
            "partnerId" to "1234567890",
            "prepayId" to "wx_prepay_${PaymentUtils.generateNonceStr(16)}",
            "packageValue" to "Sign=WXPay",
            "nonceStr" to PaymentUtils.generateNonceStr(),
            "timeStamp" to (System.currentTimeMillis() / 1000).toString(),
            "sign" to "mock_signature_${PaymentUtils.generateNonceStr(16)}"
        )

        // Unlike the other format, these parameters are serialised as a JSON object by
        // PaymentUtils.toJsonString rather than joined with ampersands.
        return PaymentUtils.toJsonString(params)
    }

    /**
     * 清理资源
     */
    fun cleanup() {
        // After this, any call on this object fails through getApiService until init runs again.
        paymentApiService = null
        // Clearing the singleton makes the next getInstance construct a fresh repository that
        // needs its own init. References already held still point to this cleared object.
        instance = null
        LogManager.d(TAG, "支付仓库资源已清理")
    }

    companion object {
        /**
         * Used as the log tag in every LogManager call in this class.
         */
        private const val TAG = "PaymentRepository %s"

        /**
         * 单例实例
         */
        @Volatile
        private var instance: PaymentRepository? = null

        /**
         * 获取单例实例
         * @return PaymentRepository单例对象
         */
        fun getInstance(): PaymentRepository {
            // Double-checked locking: the volatile read skips the lock once an instance exists.
            // The second check inside synchronized stops two racing threads from both
            // constructing, because the later thread sees the instance the earlier one stored
            // through also.
            return instance ?: synchronized(this) {
                instance ?: PaymentRepository().also { instance = it }
            }
        }
    }
}
