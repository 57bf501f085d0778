/*
 * Reports whether PaymentManager has been initialised by reading its private isInitialized boolean
 * through reflection. If that lookup throws, it reads paymentState.value and treats a successful
 * read as initialised and any exception as not initialised.
 */
@file:JvmName("PaymentModuleKt")

package com.evdanex.roadtravel.basiclibrary.di.modules

import com.evdanex.roadtravel.basiclibrary.payment.core.PaymentManager

/**
 * 扩展函数检查 PaymentManager 是否已初始化
 */
internal fun PaymentManager.isInitialized(): Boolean {
    return try {
        // 通过反射检查私有字段 isInitialized
        val field = PaymentManager::class.java.getDeclaredField("isInitialized")
        field.isAccessible = true
        field.getBoolean(PaymentManager)
    } catch (e: Exception) {
        // 如果反射失败，尝试通过其他方式检查
        try {
            // 尝试访问一个需要初始化的属性来验证
            paymentState.value
            true
        } catch (e: Exception) {
            false
        }
    }
}
