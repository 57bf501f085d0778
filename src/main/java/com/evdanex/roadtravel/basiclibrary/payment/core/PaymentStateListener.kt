package com.evdanex.roadtravel.basiclibrary.payment.core

import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentState

/**
 * 支付状态监听器
 * 
 * 用于监听支付状态变化
 */
interface PaymentStateListener {
    /**
     * 支付状态变化回调
     * 
     * @param oldState 旧状态
     * @param newState 新状态
     */
    fun onStateChanged(oldState: PaymentState, newState: PaymentState)
}
