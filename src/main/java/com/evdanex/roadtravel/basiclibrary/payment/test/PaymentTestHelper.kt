/*
 * Drives end-to-end checks of the payment layer. It first initialises PaymentManager in debug mode
 * and registers fixed Alipay and WeChat Pay parameters. It then runs payment, availability and
 * strategy probes and reports each outcome through an optional PaymentTestCallback. Each probe
 * launches its own coroutine and returns at once, so results arrive later on the Main or IO
 * dispatcher depending on the method. The two payment probes build a one-cent request, call
 * PaymentManager.pay and route the returned PaymentResult by subtype to a local PaymentCallback
 * that logs and forwards it; cleanupTestEnvironment tears down the PaymentManager state that
 * initTestEnvironment set up.
 */
package com.evdanex.roadtravel.basiclibrary.payment.test

import android.content.Context

import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.payment.config.PaymentConfig
import com.evdanex.roadtravel.basiclibrary.payment.core.PaymentCallback
import com.evdanex.roadtravel.basiclibrary.payment.core.PaymentManager
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentRequest
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentResult
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentType

import java.math.BigDecimal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 支付框架测试工具类
 * 提供完整的支付测试流程验证
 */
object PaymentTestHelper {
    
    private const val TAG = "PaymentTestHelper %s"
    
    /**
     * 初始化测试环境
     */
    fun initTestEnvironment(context: Context) {
        // PaymentManager is initialised before the payment parameters are registered; a failure in
        // either step is logged and then rethrown, so the caller decides whether testing can go
        // on.
        try {
            // 初始化支付管理器（测试模式）
            PaymentManager.init(context, debugMode = true)
            
            // 配置测试支付参数
            configureTestPaymentParams()
            
            LogManager.d(TAG, "支付测试环境初始化完成")
        } catch (e: Exception) {
            LogManager.e(TAG, "支付测试环境初始化失败", e)
            throw e
        }
    }
    
    /**
     * 配置测试支付参数
     */
    private fun configureTestPaymentParams() {
        // 配置支付宝测试参数
        PaymentConfig.configureAlipay(
            appId = "2021000000000000", // 测试AppId
            privateKey = "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQC...", // 测试私钥
            publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA..." // 测试公钥
        )
        
        // 配置微信支付测试参数
        PaymentConfig.configureWeChatPay(
            appId = "wx1234567890abcdef", // 测试AppId
            merchantId = "1234567890", // 测试商户号
            apiKey = "abcdefghijklmnopqrstuvwxyz123456" // 测试API密钥
        )
        
        LogManager.d(TAG, "测试支付参数配置完成")
    }
    
    /**
     * 测试微信支付完整流程
     */
    fun testWeChatPayment(
        context: Context,
        callback: PaymentTestCallback? = null
    ) {
        // The coroutine runs on the main dispatcher, so every forwarded callback fires on the main
        // thread; this method returns before the payment finishes, and the scope is created per
        // call rather than tied to any lifecycle.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                LogManager.d(TAG, "开始测试微信支付")
                
                // 创建测试支付请求
                val testRequest = createTestPaymentRequest("WECHAT_TEST_${System.currentTimeMillis()}")
                
                // 支付结果回调，按支付结果分发
                val paymentCallback = object : PaymentCallback {
                    override fun onPaymentStart(orderId: String, paymentType: PaymentType) {
                        LogManager.d(TAG, "支付开始 - 订单: $orderId, 类型: ${paymentType.name}")
                        callback?.onTestStart("微信支付测试开始")
                    }
                    
                    override fun onPaymentSuccess(result: PaymentResult.Success) {
                        LogManager.d(TAG, "支付成功 - 订单: ${result.orderId}, 交易号: ${result.transactionId}")
                        callback?.onTestSuccess("微信支付测试成功", result)
                    }
                    
                    override fun onPaymentCancel(result: PaymentResult.Cancel) {
                        LogManager.d(TAG, "支付取消 - 订单: ${result.orderId}")
                        callback?.onTestCancel("微信支付测试取消", result)
                    }
                    
                    override fun onPaymentError(result: PaymentResult.Error) {
                        LogManager.e(TAG, "支付失败 - 订单: ${result.orderId}, 错误: ${result.errorMessage}")
                        callback?.onTestError("微信支付测试失败", result)
                    }
                }
                
                // 执行支付
                val result = PaymentManager.pay(
                    context = context,
                    type = PaymentType.WECHAT_PAY,
                    request = testRequest
                )
                
                // 处理支付结果
                when (result) {
                    is PaymentResult.Success -> {
                        paymentCallback.onPaymentSuccess(result)
                    }
                    is PaymentResult.Cancel -> {
                        paymentCallback.onPaymentCancel(result)
                    }
                    is PaymentResult.Error -> {
                        paymentCallback.onPaymentError(result)
                    }
                    is PaymentResult.Processing -> {
                            LogManager.d(TAG, "支付处理中...")
                            callback?.onTestProcessing("微信支付处理中", result)
                        }
                }
                
            } catch (e: Exception) {
                LogManager.e(TAG, "微信支付测试异常", e)
                callback?.onTestException("微信支付测试异常", e)
            }
        }
    }
    
    /**
     * 测试支付宝支付完整流程
     */
    fun testAlipayPayment(
        context: Context,
        callback: PaymentTestCallback? = null
    ) {
        // Mirrors the WeChat flow step for step; only the order-id prefix, PaymentType.ALIPAY and
        // the message texts differ, so a change to one flow usually needs the same change in the
        // other.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                LogManager.d(TAG, "开始测试支付宝支付")
                
                // 创建测试支付请求
                val testRequest = createTestPaymentRequest("ALIPAY_TEST_${System.currentTimeMillis()}")
                
                // 支付结果回调，按支付结果分发
                val paymentCallback = object : PaymentCallback {
                    override fun onPaymentStart(orderId: String, paymentType: PaymentType) {
                        LogManager.d(TAG, "支付开始 - 订单: $orderId, 类型: ${paymentType.name}")
                        callback?.onTestStart("支付宝支付测试开始")
                    }
                    
                    override fun onPaymentSuccess(result: PaymentResult.Success) {
                        LogManager.d(TAG, "支付成功 - 订单: ${result.orderId}, 交易号: ${result.transactionId}")
                        callback?.onTestSuccess("支付宝支付测试成功", result)
                    }
                    
                    override fun onPaymentCancel(result: PaymentResult.Cancel) {
                        LogManager.d(TAG, "支付取消 - 订单: ${result.orderId}")
                        callback?.onTestCancel("支付宝支付测试取消", result)
                    }
                    
                    override fun onPaymentError(result: PaymentResult.Error) {
                        LogManager.e(TAG, "支付失败 - 订单: ${result.orderId}, 错误: ${result.errorMessage}")
                        callback?.onTestError("支付宝支付测试失败", result)
                    }
                }
                
                // 执行支付
                val result = PaymentManager.pay(
                    context = context,
                    type = PaymentType.ALIPAY,
                    request = testRequest
                )
                
                // 处理支付结果
                when (result) {
                    is PaymentResult.Success -> {
                        paymentCallback.onPaymentSuccess(result)
                    }
                    is PaymentResult.Cancel -> {
                        paymentCallback.onPaymentCancel(result)
                    }
                    is PaymentResult.Error -> {
                        paymentCallback.onPaymentError(result)
                    }
                    is PaymentResult.Processing -> {
                            LogManager.d(TAG, "支付处理中...")
                            callback?.onTestProcessing("支付宝支付处理中", result)
                        }
                }
                
            } catch (e: Exception) {
                LogManager.e(TAG, "支付宝支付测试异常", e)
                callback?.onTestException("支付宝支付测试异常", e)
            }
        }
    }
    
    /**
     * 测试支付方式可用性
     */
    fun testPaymentAvailability(
        context: Context,
        callback: PaymentTestCallback? = null
    ) {
        // This probe runs on the IO dispatcher, so onAvailabilityTestComplete and onTestException
        // are called off the main thread and a caller updating UI must switch threads itself.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                LogManager.d(TAG, "开始测试支付方式可用性")
                
                // 获取可用支付方式
                val availableTypes = PaymentManager.getAvailablePaymentTypes(context)
                
                // 测试每种支付方式的可用性
                val availabilityResults = mutableMapOf<PaymentType, Boolean>()
                
                // Every PaymentType constant is checked one by one through isPaymentTypeAvailable,
                // so the map ends up with one entry per enum value, true or false.
                for (paymentType in PaymentType.values()) {
                    val isAvailable = PaymentManager.isPaymentTypeAvailable(context, paymentType)
                    availabilityResults[paymentType] = isAvailable
                    
                    LogManager.d(TAG, "支付方式 ${paymentType.name} 可用性: $isAvailable")
                }
                
                // The map is reported only after the whole loop; an exception on any single type
                // skips the report entirely and goes to onTestException instead.
                callback?.onAvailabilityTestComplete(availabilityResults)
                
            } catch (e: Exception) {
                LogManager.e(TAG, "支付方式可用性测试异常", e)
                callback?.onTestException("支付方式可用性测试异常", e)
            }
        }
    }
    
    /**
     * 测试支付策略
     */
    fun testPaymentStrategy(
        context: Context,
        paymentType: PaymentType,
        callback: PaymentTestCallback? = null
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                LogManager.d(TAG, "开始测试支付策略: ${paymentType.name}")
                
                // 获取支付策略
                val strategy = PaymentManager.getStrategy(paymentType)
                
                // A missing strategy is reported through onTestError with a null result, so
                // onTestError implementations must accept null; return@launch ends only this
                // coroutine.
                if (strategy == null) {
                    LogManager.w(TAG, "未找到支付策略: ${paymentType.name}")
                    callback?.onTestError("未找到支付策略", null)
                    return@launch
                }
                
                // 测试策略配置
                val isConfigured = strategy.isConfigured()
                val isAvailable = strategy.isAvailable(context)
                val sdkVersion = strategy.getSdkVersion()
                
                // Bundles the three query results with the strategy's runtime class simple name,
                // so the report shows which implementation served the type; the next log line
                // prints it via its toString.
                val testResult = PaymentStrategyTestResult(
                    paymentType = paymentType,
                    isConfigured = isConfigured,
                    isAvailable = isAvailable,
                    sdkVersion = sdkVersion,
                    strategyClass = strategy.javaClass.simpleName
                )
                
                LogManager.d(TAG, "策略测试结果: $testResult")
                callback?.onStrategyTestComplete(testResult)
                
            } catch (e: Exception) {
                LogManager.e(TAG, "支付策略测试异常", e)
                callback?.onTestException("支付策略测试异常", e)
            }
        }
    }
    
    /**
     * 创建测试支付请求
     */
    private fun createTestPaymentRequest(orderId: String): PaymentRequest {
        return PaymentRequest(
            orderId = orderId,
            amount = BigDecimal("0.01"), // 测试金额1分钱
            title = "支付框架测试订单",
            description = "这是一个用于测试支付框架功能的测试订单",
            extraParams = mapOf(
                "test_mode" to "true",
                "test_timestamp" to System.currentTimeMillis().toString()
            )
        )
    }
    
    /**
     * 依次测试所有支付方式：支付宝测试成功后再测试微信支付
     */
    fun testAllPaymentMethods(
        context: Context,
        callback: PaymentTestCallback? = null
    ) {
        // This coroutine only starts the Alipay probe, which launches its own coroutine, so it
        // completes almost at once and its catch covers only that call, not the payment itself.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                LogManager.d(TAG, "开始测试所有支付方式")
                callback?.onTestStart("开始测试所有支付方式")
                
                // Alipay success is not forwarded to the caller; it starts the WeChat probe with
                // the caller's callback, so the caller's onTestSuccess fires only when WeChat also
                // succeeds. Alipay errors and exceptions are forwarded with a prefixed message,
                // while an Alipay cancel or processing result goes to the interface's own default
                // methods and WeChat is never started.
                testAlipayPayment(context, object : PaymentTestCallback {
                    override fun onTestSuccess(message: String, result: PaymentResult?) {
                        LogManager.d(TAG, "支付宝测试成功")
                        testWeChatPayment(context, callback)
                    }
                    
                    override fun onTestError(message: String, result: PaymentResult?) {
                        LogManager.e(TAG, "支付宝测试失败: $message")
                        callback?.onTestError("支付宝测试失败: $message", result)
                    }
                    
                    override fun onTestException(message: String, exception: Exception?) {
                        LogManager.e(TAG, "支付宝测试异常: $message")
                        callback?.onTestException("支付宝测试异常: $message", exception)
                    }
                })
                
            } catch (e: Exception) {
                LogManager.e(TAG, "测试所有支付方式异常", e)
                callback?.onTestException("测试所有支付方式异常", e)
            }
        }
    }
    
    /**
     * 清理测试环境
     */
    fun cleanupTestEnvironment() {
        // Unlike initialisation, a cleanup failure is only logged and not rethrown, so callers
        // cannot tell from the call whether cleanup succeeded.
        try {
            PaymentManager.cleanup()
            LogManager.d(TAG, "支付测试环境清理完成")
        } catch (e: Exception) {
            LogManager.e(TAG, "支付测试环境清理失败", e)
        }
    }
}
