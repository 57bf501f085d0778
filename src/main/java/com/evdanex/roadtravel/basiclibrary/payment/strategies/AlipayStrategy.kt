/*
 * Carries out Alipay payments behind the PaymentStrategy interface, using no instance state and
 * reading app id and private key from PaymentConfig on each call. pay moves to the IO dispatcher,
 * builds a signed, URL-encoded order string from config and the request, and hands it to the SDK's
 * payV2 on a separate thread. It suspends until that thread posts the result back through the main
 * looper, then maps the returned resultStatus to a PaymentResult. isAvailable and the SDK call
 * both build a PayTask from the context cast to Activity, so another context type lands in their
 * catch blocks, giving false or an Error result.
 */
package com.evdanex.roadtravel.basiclibrary.payment.strategies

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.alipay.sdk.app.PayTask
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.payment.config.PaymentConfig
import com.evdanex.roadtravel.basiclibrary.payment.core.PaymentStrategy
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentRequest
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentResult
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentType
import com.evdanex.roadtravel.basiclibrary.payment.utils.PaymentUtils
import java.net.URLEncoder
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * 支付宝支付策略
 * 
 * 专门处理支付宝支付的实现
 */
class AlipayStrategy : PaymentStrategy {

    companion object {
        private const val TAG = "AlipayStrategy %s"
        private const val ALIPAY_SDK_VERSION = "15.8.18"
    }

    override fun getPaymentType(): PaymentType =
        PaymentType.ALIPAY

    override suspend fun isAvailable(context: Context): Boolean {
        return try {
            // 检查支付宝SDK是否可用
            val payTask = PayTask(context as Activity)
            val version = payTask.version
            LogManager.d(TAG, "支付宝SDK版本: $version")
            
            // Needs both a non-empty SDK version and Alipay config; any exception, including a
            // failed Activity cast, makes the result false.
            !TextUtils.isEmpty(version) && isConfigured()
        } catch (e: Exception) {
            LogManager.e(TAG, "检查支付宝可用性失败", e)
            false
        }
    }

    override suspend fun initialize(context: Context): Boolean {
        return try {
            // 支付宝SDK不需要显式初始化
            LogManager.d(TAG, "支付宝SDK初始化完成")
            // Nothing is set up here, so this path returns true unless logging throws.
            true
        } catch (e: Exception) {
            LogManager.e(TAG, "支付宝SDK初始化失败", e)
            false
        }
    }

    override suspend fun pay(context: Context, request: PaymentRequest): PaymentResult {
        // Building, signing, the SDK call and parsing all run inside this IO block. Any exception
        // becomes an Error with code ALIPAY_EXCEPTION, and a null exception message is replaced by
        // the default text.
        return withContext(Dispatchers.IO) {
            LogManager.d(TAG, "开始支付宝支付，订单ID: ${request.orderId}")
            
            try {
                // 构建支付参数
                val payInfo = buildPayInfo(request)
                LogManager.d(TAG, "支付参数: $payInfo")
                
                // 调用支付宝SDK
                val result = callAlipaySDK(context, payInfo)
                
                // 解析支付结果
                parsePaymentResult(request, result)
                
            } catch (e: Exception) {
                LogManager.e(TAG, "支付宝支付异常", e)
                PaymentResult.Error(
                    orderId = request.orderId,
                    paymentType = PaymentType.ALIPAY,
                    errorCode = "ALIPAY_EXCEPTION",
                    errorMessage = e.message ?: "支付宝支付异常",
                    cause = e
                )
            }
        }
    }

    override fun isConfigured(): Boolean {
        // Delegates entirely to PaymentConfig, so availability also depends on this check.
        return PaymentConfig.isAlipayConfigured()
    }

    override fun getSdkVersion(): String {
        return ALIPAY_SDK_VERSION
    }

    override fun cleanup() {
        // The strategy holds no resources, so cleanup only logs.
        LogManager.d(TAG, "支付宝策略清理完成")
    }

    /**
     * 构建支付宝支付参数
     */
    private fun buildPayInfo(request: PaymentRequest): String {
        // Mutable so that sign can be added after the other entries are signed.
        val params = mutableMapOf<String, String>()
        
        // 公共参数
        params["app_id"] = PaymentConfig.getAlipayAppId() ?: ""
        params["method"] = "alipay.trade.app.pay"
        params["charset"] = "UTF-8"
        params["sign_type"] = "RSA2"
        params["version"] = "1.0"
        params["timestamp"] = PaymentUtils.getCurrentTimestamp()
        
        // 业务参数
        params["biz_content"] = buildBizContent(request)
        
        // 生成签名
        val sign = PaymentUtils.generateAlipaySign(params, PaymentConfig.getAlipayPrivateKey() ?: "")
        params["sign"] = sign
        
        // 构建支付字符串
        return buildPayInfoString(params)
    }

    /**
     * 构建业务内容
     */
    private fun buildBizContent(request: PaymentRequest): String {
        val bizContent = mutableMapOf<String, String>()
        
        // out_trade_no, total_amount, subject and product_code are always set, while body and
        // notify_url appear only when non-null. The whole map is serialized to JSON and becomes
        // the single biz_content value.
        bizContent["out_trade_no"] = request.orderId
        bizContent["total_amount"] = request.getAmountString()
        bizContent["subject"] = request.title
        bizContent["product_code"] = "QUICK_MSECURITY_PAY"
        
        request.description?.let {
            bizContent["body"] = it
        }
        
        request.notifyUrl?.let {
            bizContent["notify_url"] = it
        }
        
        return PaymentUtils.toJsonString(bizContent)
    }

    /**
     * 构建支付信息字符串
     */
    private fun buildPayInfoString(params: Map<String, String>): String {
        // Keys come out in lexicographic order: app_id, biz_content, charset, method, sign,
        // sign_type, timestamp, version. Entries with empty values are skipped. Only values are
        // URL-encoded, so a value "a b" is written as "a+b".
        val sortedParams = params.toSortedMap()
        return sortedParams.entries.filter {
            // 过滤空值参数
            it.value.isNotEmpty()
        }.joinToString("&") { (key, value) ->
            "$key=${URLEncoder.encode(value, "UTF-8")}"
        }
    }

    /**
     * 调用支付宝SDK
     */
    private suspend fun callAlipaySDK(context: Context, payInfo: String): Map<String, String> {
        // payV2 blocks, so it runs on its own thread while this coroutine stays suspended. The
        // result is posted to the main looper. The isActive check stops a cancelled continuation
        // from being resumed. Cancellation only logs, and the thread and the SDK flow keep
        // running.
        return suspendCancellableCoroutine { continuation ->
            val payTask = PayTask(context as Activity)
            
            // 在子线程中执行支付
            Thread {
                val result = payTask.payV2(payInfo, true)
                
                // 在主线程中返回结果
                Handler(Looper.getMainLooper()).post {
                    if (continuation.isActive) {
                        continuation.resume(result)
                    }
                }
            }.start()
            
            // 处理取消
            continuation.invokeOnCancellation {
                LogManager.d(TAG, "支付宝支付被取消")
            }
        }
    }

    /**
     * 解析支付结果
     */
    private fun parsePaymentResult(request: PaymentRequest, result: Map<String, String>): PaymentResult {
        // A missing key reads as an empty string, so a map without resultStatus reaches the else
        // branch with errorCode "".
        val resultStatus = result["resultStatus"] ?: ""
        val resultInfo = result["result"] ?: ""
        val memo = result["memo"] ?: ""
        
        LogManager.d(TAG, "支付结果 - Status: $resultStatus, Info: $resultInfo, Memo: $memo")
        
        // The mapping is 9000 to Success, with the transaction id extracted from the result text
        // and the full map kept as extraData. 8000 maps to Processing and 6001 to Cancel with memo
        // as the reason. Any other status, for example "4000", gives Error with that code and the
        // memo, or the default message if memo is empty.
        return when (resultStatus) {
            "9000" -> {
                // 支付成功，提取交易ID
                val transactionId = PaymentUtils.extractTransactionId(resultInfo)
                PaymentResult.Success(
                    orderId = request.orderId,
                    transactionId = transactionId,
                    amount = request.getAmountString(),
                    paymentType = PaymentType.ALIPAY,
                    extraData = result
                )
            }
            
            "8000" -> {
                // 支付处理中
                PaymentResult.Processing(
                    orderId = request.orderId,
                    paymentType = PaymentType.ALIPAY,
                    message = "支付处理中，请稍候..."
                )
            }
            
            "6001" -> {
                // 用户取消支付
                PaymentResult.Cancel(
                    orderId = request.orderId,
                    paymentType = PaymentType.ALIPAY,
                    reason = memo
                )
            }
            
            else -> {
                // 其他状态均视为支付失败
                PaymentResult.Error(
                    orderId = request.orderId,
                    paymentType = PaymentType.ALIPAY,
                    errorCode = resultStatus,
                    errorMessage = memo.ifEmpty { "支付宝支付失败" }
                )
            }
        }
    }
}
