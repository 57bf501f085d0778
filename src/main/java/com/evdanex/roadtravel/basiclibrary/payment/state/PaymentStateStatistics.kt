package com.evdanex.roadtravel.basiclibrary.payment.state

import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentStatus

/**
 * 支付状态统计信息
 */
data class PaymentStateStatistics(
    val totalStateChanges: Int,
    val statusCounts: Map<PaymentStatus, Int>,
    val currentStatus: PaymentStatus,
    val lastUpdateTime: Long
)
