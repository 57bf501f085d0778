package com.evdanex.roadtravel.basiclibrary.payment.core

import android.content.Context
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentRequest
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentResult
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentType

/**
 * 支付策略接口
 * 
 * 支付模块的核心抽象接口，定义支付操作的标准方法。
 * 每种支付方式都需要实现此接口，以实现支付策略模式。
 * 
 * @see PaymentRequest 支付请求参数
 * @see PaymentResult 支付结果
 */
interface PaymentStrategy {

    /**
     * 清理资源
     */
    fun cleanup()

    /**
     * 获取支付方式类型
     * 
     * @return 支付方式类型
     */
    fun getPaymentType(): PaymentType

    /**
     * 获取支付SDK版本
     * 
     * @return SDK版本字符串
     */
    fun getSdkVersion(): String

    /**
     * 初始化支付策略
     * 
     * @param context Android上下文
     * @return 初始化是否成功
     */
    suspend fun initialize(context: Context): Boolean

    /**
     * 检查支付方式是否可用
     * 
     * @param context Android上下文
     * @return 是否可用
     */
    suspend fun isAvailable(context: Context): Boolean

    /**
     * 检查配置是否有效
     * 
     * @return 配置是否有效
     */
    fun isConfigured(): Boolean

    /**
     * 执行支付操作
     * 
     * @param context Android上下文
     * @param request 支付请求参数
     * @return 支付结果
     */
    suspend fun pay(context: Context, request: PaymentRequest): PaymentResult
}
