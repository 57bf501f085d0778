/*
 * Keeps process-wide payment settings in a singleton. init stores the application context and
 * debug flag and enables every PaymentType, the configure methods store credentials for each
 * provider, and the getters and is...Configured checks read them back. getContext is the only
 * member that needs init to have run, and it throws until then. cleanup clears only the context
 * and the initialized flag; credentials, timeout and the enabled set remain. A later init adds
 * every PaymentType again, which re-enables any that were disabled.
 */
package com.evdanex.roadtravel.basiclibrary.payment.config

import android.content.Context

import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentType

/**
 * 支付配置管理类
 * 提供支付SDK的全局配置功能
 */
object PaymentConfig {
    
    /**
     * Holds context.applicationContext rather than the context passed in, so an Activity passed to
     * init is not retained; null before init and after cleanup.
     */
    private var applicationContext: Context? = null
    private var isDebugMode = false
    /**
     * The 30000 ms default applies until setPaymentTimeout is called, and it is a separate value
     * from PaymentConstants.Timeout.DEFAULT_TIMEOUT_MS even though the numbers match.
     */
    private var paymentTimeoutMs = 30000L // 30秒默认超时
    private var isInitialized = false
    
    // 支付宝配置
    private var alipayAppId: String? = null
    private var alipayPrivateKey: String? = null
    private var alipayPublicKey: String? = null
    
    // 微信支付配置
    private var wechatAppId: String? = null
    private var wechatMerchantId: String? = null
    private var wechatApiKey: String? = null
    
    // 云闪付配置
    private var unionPayMerchantId: String? = null
    private var unionPayAppId: String? = null
    
    // 支付方式开关
    private val enabledPaymentTypes = mutableSetOf<PaymentType>()
    
    /**
     * 初始化支付配置
     * @param context 应用上下文
     * @param debugMode 是否为调试模式
     */
    fun init(context: Context, debugMode: Boolean = false) {
        // A repeated call only logs a warning and keeps the first context and debug flag; the
        // debugMode passed the second time is ignored.
        if (isInitialized) {
            LogManager.w("PaymentConfig已经初始化，跳过重复初始化")
            return
        }
        
        this.applicationContext = context.applicationContext
        this.isDebugMode = debugMode
        this.isInitialized = true
        
        // 默认启用所有支付方式
        enabledPaymentTypes.addAll(PaymentType.entries.toTypedArray())
        
        LogManager.i("支付配置初始化完成 - 调试模式: $debugMode")
    }
    
    /**
     * 配置支付宝参数
     */
    fun configureAlipay(appId: String, privateKey: String, publicKey: String) {
        // Works before or without init and stores the values without checks; blank strings are
        // accepted here but make isAlipayConfigured return false.
        this.alipayAppId = appId
        this.alipayPrivateKey = privateKey
        this.alipayPublicKey = publicKey
        
        LogManager.d("支付宝配置已更新")
    }
    
    /**
     * 配置微信支付参数
     */
    fun configureWeChatPay(appId: String, merchantId: String, apiKey: String) {
        this.wechatAppId = appId
        this.wechatMerchantId = merchantId
        this.wechatApiKey = apiKey
        
        LogManager.d("微信支付配置已更新")
    }
    
    /**
     * 配置云闪付参数
     */
    fun configureUnionPay(merchantId: String, appId: String) {
        this.unionPayMerchantId = merchantId
        this.unionPayAppId = appId
        
        LogManager.d("云闪付配置已更新")
    }
    
    /**
     * 设置支付超时时间
     */
    fun setPaymentTimeout(timeoutMs: Long) {
        // No range check: zero or negative values are stored as given.
        this.paymentTimeoutMs = timeoutMs
        LogManager.d("支付超时时间设置为: ${timeoutMs}ms")
    }
    
    /**
     * 启用指定支付方式
     */
    fun enablePaymentType(type: PaymentType) {
        // The backing store is a set, so enabling a type that is already enabled has no effect.
        enabledPaymentTypes.add(type)
        LogManager.d("启用支付方式: ${type.name}")
    }
    
    /**
     * 禁用指定支付方式
     */
    fun disablePaymentType(type: PaymentType) {
        // Disabling a type that is not enabled does nothing.
        enabledPaymentTypes.remove(type)
        LogManager.d("禁用支付方式: ${type.name}")
    }
    
    /**
     * 检查支付方式是否已启用
     */
    fun isPaymentTypeEnabled(type: PaymentType): Boolean {
        return enabledPaymentTypes.contains(type)
    }
    
    /**
     * 获取所有已启用的支付方式
     */
    fun getEnabledPaymentTypes(): List<PaymentType> {
        // Returns a copy, so later enable or disable calls do not change a list already handed
        // out; order is the insertion order of the backing LinkedHashSet.
        return enabledPaymentTypes.toList()
    }
    
    // Getter方法
    fun getContext(): Context {
        // Before init or after cleanup this throws IllegalStateException instead of returning
        // null.
        return applicationContext ?: throw IllegalStateException("PaymentConfig未初始化，请先调用init()方法")
    }
    
    fun isDebugMode(): Boolean = isDebugMode
    fun getPaymentTimeoutMs(): Long = paymentTimeoutMs
    fun isInitialized(): Boolean = isInitialized
    
    // 支付宝配置Getter
    fun getAlipayAppId(): String? = alipayAppId
    fun getAlipayPrivateKey(): String? = alipayPrivateKey
    fun getAlipayPublicKey(): String? = alipayPublicKey
    
    // 微信支付配置Getter
    fun getWechatAppId(): String? = wechatAppId
    fun getWechatMerchantId(): String? = wechatMerchantId
    fun getWechatApiKey(): String? = wechatApiKey
    
    // 云闪付配置Getter
    fun getUnionPayMerchantId(): String? = unionPayMerchantId
    fun getUnionPayAppId(): String? = unionPayAppId
    
    /**
     * 检查支付宝是否已配置
     */
    fun isAlipayConfigured(): Boolean {
        // All three Alipay values must be non-null and non-blank; one missing value makes this
        // false.
        return !alipayAppId.isNullOrBlank() && 
               !alipayPrivateKey.isNullOrBlank() && 
               !alipayPublicKey.isNullOrBlank()
    }
    
    /**
     * 检查微信支付是否已配置
     */
    fun isWeChatPayConfigured(): Boolean {
        return !wechatAppId.isNullOrBlank() && 
               !wechatMerchantId.isNullOrBlank() && 
               !wechatApiKey.isNullOrBlank()
    }
    
    /**
     * 检查云闪付是否已配置
     */
    fun isUnionPayConfigured(): Boolean {
        // UnionPay counts as configured with only two values, merchant ID and app ID.
        return !unionPayMerchantId.isNullOrBlank() && 
               !unionPayAppId.isNullOrBlank()
    }
    
    /**
     * 清理资源
     */
    fun cleanup() {
        applicationContext = null
        // Resetting this flag lets a later init call run again instead of returning early.
        isInitialized = false
        LogManager.d("PaymentConfig资源已清理")
    }
}
