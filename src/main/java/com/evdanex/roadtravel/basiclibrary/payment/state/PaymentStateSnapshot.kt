package com.evdanex.roadtravel.basiclibrary.payment.state

import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentState

/**
 * 支付状态快照
 * 用于保存和恢复支付状态
 */
data class PaymentStateSnapshot(
    val currentState: PaymentState,
    val stateHistory: List<PaymentState>,
    val listenerCount: Int,
    val timestamp: Long
)
