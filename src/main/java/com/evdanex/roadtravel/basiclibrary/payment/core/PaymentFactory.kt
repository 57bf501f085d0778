/*
 * Keeps a process-wide map from PaymentType to a creator lambda and makes strategy instances from
 * it. init() registers creators for three types, and each loads a concrete strategy class by name
 * through reflection. If that class cannot be loaded, constructed or cast, the creator falls back
 * to a stub that answers every payment with an error. registerCreator adds or replaces one entry
 * at any time. createStrategy runs the matching creator anew on every call and returns null when
 * the type has no creator or the creator throws. cleanup() empties the map, after which nothing
 * can be created until creators are registered again.
 */
package com.evdanex.roadtravel.basiclibrary.payment.core

import android.content.Context

import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentRequest
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentResult
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentType

/**
 * @title 支付策略工厂
 * @description 负责创建各种支付策略实例，本模块不包含具体策略实现
 * @permissions 无特殊权限要求
 */
object PaymentFactory {

    /**
     * @title 策略创建者注册表
     * @description 存储各种支付策略的创建者函数 - 通过注册机制避免硬依赖
     * @type private
     */
    private val strategyCreators = mutableMapOf<PaymentType, () -> PaymentStrategy>()
    
    /**
     * @title 初始化工厂
     * @description 初始化工厂，注册默认的策略创建者
     */
    fun init() {
        // Registering replaces whatever is stored for these three types, so calling init() after a
        // custom registerCreator for one of them overwrites that custom creator.
        registerDefaultCreators()
        LogManager.d(TAG, "支付策略工厂初始化完成")
    }
    
    /**
     * @title 注册默认策略创建者
     * @description 注册默认的支付策略创建者，所有策略都通过实例化创建
     */
    private fun registerDefaultCreators() {
        registerCreator(PaymentType.ALIPAY) { createAlipayStrategy() }
        registerCreator(PaymentType.WECHAT_PAY) { createWeChatPayStrategy() }
        registerCreator(PaymentType.UNION_PAY) { createUnionPayStrategy() }
    }
    
    /**
     * @title 注册策略创建者
     * @description 注册支付策略创建者函数
     * @param type 支付类型
     * @param creator 策略创建者函数
     */
    fun registerCreator(type: PaymentType, creator: () -> PaymentStrategy) {
        // The map holds one creator per type; registering the same type twice keeps only the
        // second.
        strategyCreators[type] = creator
        LogManager.d(TAG, "注册策略创建器: ${type.name}")
    }
    
    /**
     * @title 创建支付策略
     * @description 根据支付类型创建对应的策略实例
     * @param type 支付类型
     * @return PaymentStrategy? 支付策略实例，如果未注册或创建失败则返回null
     */
    fun createStrategy(type: PaymentType): PaymentStrategy? {
        val creator = strategyCreators[type]
        return if (creator != null) {
            try {
                // The default creators catch Exception themselves and return a stub, so this try
                // mainly guards creators registered from outside.
                creator.invoke().also {
                    LogManager.d(TAG, "创建支付策略成功: ${type.name}")
                }
            } catch (e: Exception) {
                // Only Exception is caught; such a failure is logged and becomes a null result,
                // the same as an unregistered type.
                LogManager.e(TAG, "创建支付策略失败: ${type.name}", e)
                null
            }
        } else {
            LogManager.w(TAG, "未找到支付策略创建器: ${type.name}")
            null
        }
    }
    
    /**
     * @title 创建支付宝策略
     * @description 创建支付宝支付策略实例
     * @return PaymentStrategy
     */
    private fun createAlipayStrategy(): PaymentStrategy {
        return try {
            // Loading by name means this module needs no compile-time reference to the strategy
            // class; a missing class, a missing no-argument constructor, a constructor that throws
            // or a class that is not a PaymentStrategy all end in the catch below.
            val alipayClass = Class.forName("com.evdanex.roadtravel.basiclibrary.payment.strategies.AlipayStrategy")
            alipayClass.getDeclaredConstructor().newInstance() as PaymentStrategy
        } catch (e: Exception) {
            LogManager.w(TAG, "支付宝策略类未找到，返回空实现")
            createEmptyStrategy(PaymentType.ALIPAY)
        }
    }
    
    /**
     * @title 创建微信支付策略
     * @description 创建微信支付策略实例
     * @return PaymentStrategy
     */
    private fun createWeChatPayStrategy(): PaymentStrategy {
        return try {
            val wechatPayClass = Class.forName("com.evdanex.roadtravel.basiclibrary.payment.strategies.WeChatPayStrategy")
            wechatPayClass.getDeclaredConstructor().newInstance() as PaymentStrategy
        } catch (e: Exception) {
            LogManager.w(TAG, "微信支付策略类未找到，返回空实现")
            createEmptyStrategy(PaymentType.WECHAT_PAY)
        }
    }
    
    /**
     * @title 创建云闪付策略
     * @description 创建云闪付策略实例
     * @return PaymentStrategy
     */
    private fun createUnionPayStrategy(): PaymentStrategy {
        return try {
            val unionPayClass = Class.forName("com.evdanex.roadtravel.basiclibrary.payment.strategies.UnionPayStrategy")
            unionPayClass.getDeclaredConstructor().newInstance() as PaymentStrategy
        } catch (e: Exception) {
            LogManager.w(TAG, "云闪付策略类未找到，返回空实现")
            createEmptyStrategy(PaymentType.UNION_PAY)
        }
    }
    
    /**
     * @title 创建空策略实现
     * @description 创建未实现的支付策略空实现
     * @param type 支付类型
     * @return PaymentStrategy
     */
    private fun createEmptyStrategy(type: PaymentType): PaymentStrategy {
        // The stub reports itself as unconfigured and unavailable and fails initialization, so
        // callers that check these before paying can skip it; pay() still answers with an Error
        // carrying the request's order id and the code STRATEGY_NOT_IMPLEMENTED.
        return object : PaymentStrategy {
            override fun getPaymentType(): PaymentType = type
            override fun isConfigured(): Boolean = false
            override fun getSdkVersion(): String = "未知"
            
            override suspend fun initialize(context: Context): Boolean = false
            
            override suspend fun pay(context: Context, request: PaymentRequest): PaymentResult {
                return PaymentResult.Error(
                    orderId = request.orderId,
                    paymentType = type,
                    errorCode = "STRATEGY_NOT_IMPLEMENTED",
                    errorMessage = "支付策略未实现: ${type.name}"
                )
            }
            
            override suspend fun isAvailable(context: Context): Boolean = false
            
            override fun cleanup() {
                // 空实现，无需清理
            }
        }
    }
    
    /**
     * @title 获取已注册的策略类型
     * @description 获取所有已注册的支付策略类型
     * @return List<PaymentType>
     */
    fun getRegisteredTypes(): List<PaymentType> {
        // toList copies the keys, so a list already returned does not change with later
        // registrations or cleanup.
        return strategyCreators.keys.toList()
    }
    
    /**
     * @title 检查策略类型是否已注册
     * @description 检查指定的支付策略类型是否已注册创建器
     * @param type 支付类型
     * @return Boolean
     */
    fun isTypeRegistered(type: PaymentType): Boolean {
        return strategyCreators.containsKey(type)
    }
    
    /**
     * @title 清理资源
     * @description 清理注册的策略创建者资源
     */
    fun cleanup() {
        // After this, isTypeRegistered returns false and createStrategy returns null for every
        // type until init() or registerCreator runs again.
        strategyCreators.clear()
        LogManager.d(TAG, "支付策略工厂已清理")
    }
    
    private const val TAG = "PaymentFactory %s"
}
