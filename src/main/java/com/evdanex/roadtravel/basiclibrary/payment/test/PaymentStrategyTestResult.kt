package com.evdanex.roadtravel.basiclibrary.payment.test

import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentType

/**
 * 支付策略测试结果
 *
 * 包含策略的配置状态、可用状态和基本信息
 *
 * @param paymentType 支付方式类型
 * @param isConfigured 策略是否已正确配置
 * @param isAvailable 策略是否可用
 * @param sdkVersion SDK版本信息
 * @param strategyClass 策略类名
 */
data class PaymentStrategyTestResult(
    val paymentType: PaymentType,
    val isConfigured: Boolean,
    val isAvailable: Boolean,
    val sdkVersion: String,
    val strategyClass: String
)
