package com.evdanex.roadtravel.basiclibrary.payment.repository

/**
 * 支付订单状态枚举
 */
enum class PaymentOrderStatus {
    /**
     * 待支付
     */
    PENDING,
    
    /**
     * 已支付
     */
    PAID,
    
    /**
     * 已取消
     */
    CANCELLED,
    
    /**
     * 支付失败
     */
    FAILED,
    
    /**
     * 已退款
     */
    REFUNDED
}
