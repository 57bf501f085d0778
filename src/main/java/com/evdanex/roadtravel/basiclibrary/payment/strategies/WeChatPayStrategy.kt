/*
 * Carries out WeChat payments behind the PaymentStrategy interface. isAvailable and initialize
 * check and prepare the SDK handle. pay runs on the IO dispatcher and goes through initialize, a
 * server order request via PaymentRepository, and a PayReq sent to the WeChat app. pay then
 * suspends in callWeChatPay until the companion's handlePaymentResult invokes the shared
 * paymentCallback with a result mapped from the SDK error code. wxApi belongs to each instance,
 * but paymentCallback lives in the companion, so every instance shares one pending-payment slot.
 * In debug mode, when WeChat is missing, the availability check falls back to configuration status
 * and pay returns a simulated success.
 */
package com.evdanex.roadtravel.basiclibrary.payment.strategies

import android.content.Context
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.payment.config.PaymentConfig
import com.evdanex.roadtravel.basiclibrary.payment.core.PaymentStrategy
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentRequest
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentResult
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentType
import com.evdanex.roadtravel.basiclibrary.payment.repository.PaymentRepository
import com.evdanex.roadtravel.basiclibrary.payment.utils.PaymentUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/**
 * 微信支付策略实现
 * 封装微信支付SDK调用逻辑，提供统一的支付接口
 */
class WeChatPayStrategy : PaymentStrategy {
    
    /**
     * Created lazily by getWXAPI and replaced on every initialize call; cleanup unregisters it and
     * sets it back to null.
     */
    private var wxApi: IWXAPI? = null
    /**
     * Taken once per strategy instance from the repository's getInstance and used only to create
     * the server-side order.
     */
    private val paymentRepository = PaymentRepository.getInstance()
    
    override fun getPaymentType(): PaymentType =
        PaymentType.WECHAT_PAY
    
    /**
     * Returns true only when WeChat is installed, its reported API level reaches the payment
     * threshold and PaymentConfig reports the setup as configured; getWXAPI throws when no AppId
     * is set, and that case lands in the catch.
     */
    override suspend fun isAvailable(context: Context): Boolean {
        return try {
            val wechatApi = getWXAPI(context)
            val isInstalled = wechatApi.isWXAppInstalled
            val supportApi = wechatApi.wxAppSupportAPI
            val isConfigured = PaymentConfig.isWeChatPayConfigured()
            
            LogManager.d(TAG, "微信支付可用性检查 - 已安装: $isInstalled, 支持API: $supportApi, 已配置: $isConfigured")
            
            // 在调试模式下，如果微信未安装，按配置状态返回可用性用于演示
            if (PaymentConfig.isDebugMode() && !isInstalled) {
                LogManager.w(TAG, "调试模式：微信未安装，但仍返回可用状态用于演示")
                // This returns from the whole function, so the API-level check below is skipped;
                // in debug mode a missing app counts as available whenever configuration is
                // present.
                return isConfigured
            }
            
            // 微信已安装、支持API（不低于支付所需的 0x22000001）且已正确配置
            isInstalled && supportApi >= 0x22000001 && isConfigured
        } catch (e: Exception) {
            LogManager.e(TAG, "检查微信支付可用性失败", e)
            // 在调试模式下忽略异常，确保演示正常进行
            if (PaymentConfig.isDebugMode()) {
                LogManager.w(TAG, "调试模式：忽略微信检查异常")
                // In debug mode an exception, such as the missing-AppId error from getWXAPI, still
                // yields the configuration status instead of false.
                return PaymentConfig.isWeChatPayConfigured()
            }
            false
        }
    }
    
    /**
     * Builds a fresh IWXAPI with the configured AppId and registers the app with WeChat; a null or
     * blank AppId returns false before any SDK call, and any exception also gives false.
     */
    override suspend fun initialize(context: Context): Boolean {
        return try {
            val appId = PaymentConfig.getWechatAppId()
            if (appId.isNullOrBlank()) {
                LogManager.e(TAG, "微信AppId未配置")
                return false
            }
            
            // 创建微信API实例
            wxApi = WXAPIFactory.createWXAPI(context, appId, true)
            
            // 注册到微信
            val result = wxApi?.registerApp(appId) ?: false
            
            LogManager.d(TAG, "微信支付SDK初始化结果: $result")
            // The outcome of registerApp is the result; if wxApi were null the elvis operator
            // yields false.
            result
        } catch (e: Exception) {
            LogManager.e(TAG, "微信支付SDK初始化失败", e)
            false
        }
    }
    
    /**
     * Returns a PaymentResult instead of throwing: each failing stage maps to its own error code,
     * INIT_FAILED or PARAMS_ERROR here, SEND_REQ_FAILED or CALL_EXCEPTION from callWeChatPay, and
     * WECHAT_EXCEPTION for anything caught below.
     */
    override suspend fun pay(context: Context, request: PaymentRequest): PaymentResult {
        return withContext(Dispatchers.IO) {
            try {
                LogManager.d(TAG, "开始微信支付，订单ID: ${request.orderId}")
                
                // 调试模式下检查微信是否安装，如果没有安装则返回模拟成功结果
                if (PaymentConfig.isDebugMode()) {
                    // getWXAPI may build an unregistered handle here only to ask whether the app
                    // is installed; initialize below replaces it.
                    val wechatApi = getWXAPI(context)
                    if (!wechatApi.isWXAppInstalled) {
                        LogManager.w(TAG, "调试模式：微信未安装，返回模拟支付成功结果")
                        // The mock transaction id and timestamp are both read after this wait, so
                        // the id looks like wx_mock_ followed by the current millisecond count.
                        delay(2000) // 模拟支付处理时间
                        return@withContext PaymentResult.Success(
                            orderId = request.orderId,
                            transactionId = "wx_mock_${System.currentTimeMillis()}",
                            amount = request.amount.toString(),
                            paymentType = PaymentType.WECHAT_PAY,
                            timestamp = System.currentTimeMillis()
                        )
                    }
                }
                
                // 初始化微信支付SDK
                val initResult = initialize(context)
                // Because initialize runs on every payment, each pay call recreates and
                // re-registers wxApi.
                if (!initResult) {
                    return@withContext PaymentResult.Error(
                        orderId = request.orderId,
                        paymentType = PaymentType.WECHAT_PAY,
                        errorCode = "INIT_FAILED",
                        errorMessage = "微信支付SDK初始化失败"
                    )
                }
                
                // 从服务器获取支付参数
                val paymentParams = getPaymentParamsFromServer(request)
                // null stands equally for a failed repository call, a missing response, an
                // exception or unparseable JSON.
                if (paymentParams == null) {
                    return@withContext PaymentResult.Error(
                        orderId = request.orderId,
                        paymentType = PaymentType.WECHAT_PAY,
                        errorCode = "PARAMS_ERROR",
                        errorMessage = "获取微信支付参数失败"
                    )
                }
                
                // 调用微信支付
                val paymentResult = callWeChatPay(context, request.orderId, paymentParams)
                // Suspends until the SDK result arrives through paymentCallback, sendReq fails, or
                // the coroutine is cancelled.
                paymentResult
                
            } catch (e: Exception) {
                LogManager.e(TAG, "微信支付异常", e)
                PaymentResult.Error(
                    orderId = request.orderId,
                    paymentType = PaymentType.WECHAT_PAY,
                    errorCode = "WECHAT_EXCEPTION",
                    errorMessage = e.message ?: "微信支付异常",
                    cause = e
                )
            }
        }
    }
    
    override fun isConfigured(): Boolean {
        return PaymentConfig.isWeChatPayConfigured()
    }
    
    override fun getSdkVersion(): String {
        return WECHAT_SDK_VERSION
    }
    
    /**
     * Unregisters and drops the SDK handle and clears the companion's shared callback, which
     * affects a pending payment started by any instance.
     */
    override fun cleanup() {
        wxApi?.unregisterApp()
        wxApi = null
        paymentCallback = null
        LogManager.d(TAG, "微信支付策略清理完成")
    }
    
    /**
     * 获取微信API实例
     */
    private fun getWXAPI(context: Context): IWXAPI {
        // Creates the handle without calling registerApp; a null AppId throws
        // IllegalStateException, which every caller here catches.
        if (wxApi == null) {
            val appId = PaymentConfig.getWechatAppId()
                ?: throw IllegalStateException("微信AppId未配置")
            wxApi = WXAPIFactory.createWXAPI(context, appId, true)
        }
        return wxApi!!
    }
    
    /**
     * 从服务器获取微信支付参数
     */
    private suspend fun getPaymentParamsFromServer(request: PaymentRequest): WeChatPayParams? {
        return try {
            // 调用支付仓库创建订单
            val orderResult = paymentRepository.createPaymentOrder(
                paymentType = PaymentType.WECHAT_PAY,
                request = request
            )
            
            // A successful result with a null value also ends as null through the safe call.
            if (orderResult.isSuccess) {
                val orderResponse = orderResult.getOrNull()
                orderResponse?.let { parseWeChatPayParams(it.paymentParams) }
            } else {
                LogManager.e(TAG, "创建微信支付订单失败: ${orderResult.exceptionOrNull()?.message}")
                null
            }
            
        } catch (e: Exception) {
            LogManager.e(TAG, "获取微信支付参数异常", e)
            null
        }
    }
    
    /**
     * 解析微信支付参数
     * 从支付仓库返回的paymentParams JSON字符串中提取参数
     */
    private fun parseWeChatPayParams(paramsJson: String): WeChatPayParams? {
        return try {
            // Parse errors are logged and turned into null, so pay reports PARAMS_ERROR rather
            // than WECHAT_EXCEPTION.
            PaymentUtils.fromJsonString<WeChatPayParams>(paramsJson)
        } catch (e: Exception) {
            LogManager.e(TAG, "解析微信支付参数失败", e)
            null
        }
    }
    
    /**
     * 调用微信支付SDK
     */
    private suspend fun callWeChatPay(
        context: Context,
        orderId: String,
        params: WeChatPayParams
    ): PaymentResult = suspendCancellableCoroutine { continuation ->
        
        try {
            // During pay this reuses the handle that initialize has just registered.
            val wechatApi = getWXAPI(context)
            
            val payReq = PayReq().apply {
                appId = params.appId
                partnerId = params.partnerId
                prepayId = params.prepayId
                packageValue = params.packageValue
                nonceStr = params.nonceStr
                timeStamp = params.timeStamp
                sign = params.sign
                // extData carries the order id inside the request alongside the server-supplied
                // signing fields.
                extData = orderId
            }
            
            // 设置支付回调
            paymentCallback = { result ->
                if (continuation.isActive) {
                    // The isActive guard keeps a late or repeated result from resuming a
                    // continuation that was already resumed or cancelled; the callback is stored
                    // before sendReq, so a result delivered right after sending still finds it.
                    continuation.resume(result)
                }
            }
            
            // 发送支付请求
            val success = wechatApi.sendReq(payReq)
            
            // On false the continuation is resumed here with SEND_REQ_FAILED; the installed check
            // only chooses which message is reported.
            if (!success) {
                val errorMsg = if (!wechatApi.isWXAppInstalled) {
                    "微信应用未安装或版本过低"
                } else {
                    "调用微信支付失败，可能是签名验证失败"
                }
                
                val result = PaymentResult.Error(
                    orderId = orderId,
                    paymentType = PaymentType.WECHAT_PAY,
                    errorCode = "SEND_REQ_FAILED",
                    errorMessage = errorMsg
                )
                
                if (continuation.isActive) {
                    continuation.resume(result)
                }
            }
            
            // This line also runs after a failed sendReq, since nothing returns after the resume
            // above.
            LogManager.d(TAG, "微信支付请求已发送，等待回调结果")
            
        } catch (e: Exception) {
            LogManager.e(TAG, "调用微信支付异常", e)
            val result = PaymentResult.Error(
                orderId = orderId,
                paymentType = PaymentType.WECHAT_PAY,
                errorCode = "CALL_EXCEPTION",
                errorMessage = e.message ?: "调用微信支付异常",
                cause = e
            )
            
            if (continuation.isActive) {
                continuation.resume(result)
            }
        }
        
        // 处理取消
        continuation.invokeOnCancellation {
            // Clearing the shared callback on cancellation means a later handlePaymentResult for
            // this payment finds nothing to invoke.
            paymentCallback = null
            LogManager.d(TAG, "微信支付被取消")
        }
    }
    
    companion object {
        private const val TAG = "WeChatPayStrategy %s"
        private const val WECHAT_SDK_VERSION = "6.8.26"
        
        /**
         * A single slot shared by all instances: each callWeChatPay overwrites it, so
         * handlePaymentResult can only resume the most recent waiting payment.
         */
        private var paymentCallback: ((PaymentResult) -> Unit)? = null
        
        /**
         * 处理微信支付结果
         */
        fun handlePaymentResult(orderId: String, errCode: Int, errStr: String?) {
            // Maps errCode 0 to Success, -2 to Cancel and any other code to Error carrying the
            // code as text; a null errStr falls back to a default message, so errCode -1 with null
            // errStr becomes Error with code "-1" and the default failure text.
            val result = when (errCode) {
                Integer.parseInt("0") -> {
                    // Success reports a fixed amount of 0.00 and a generated nonce as transaction
                    // id, with the raw code and message kept in extraData.
                    PaymentResult.Success(
                        orderId = orderId,
                        transactionId = PaymentUtils.generateNonceStr(), // 模拟交易ID
                        amount = "0.00",
                        paymentType = PaymentType.WECHAT_PAY,
                        extraData = mapOf("errCode" to errCode.toString(), "errStr" to (errStr ?: ""))
                    )
                }
                Integer.parseInt("-2") -> {
                    PaymentResult.Cancel(
                        orderId = orderId,
                        paymentType = PaymentType.WECHAT_PAY,
                        reason = errStr ?: "用户取消支付"
                    )
                }
                else -> {
                    PaymentResult.Error(
                        orderId = orderId,
                        paymentType = PaymentType.WECHAT_PAY,
                        errorCode = errCode.toString(),
                        errorMessage = errStr ?: "微信支付失败"
                    )
                }
            }
            
            paymentCallback?.invoke(result)
            // Cleared after invoking, so a duplicate result is ignored; with no pending callback
            // the result is simply dropped.
            paymentCallback = null
        }
    }
}
