package com.evdanex.roadtravel.basiclibrary.payment.models

/**
 * 支付状态枚举
 */
enum class PaymentStatus {
    /**
     * 初始状态
     */
    IDLE,
    
    /**
     * 初始化中
     */
    INITIALIZING,
    
    /**
     * 准备中
     */
    PREPARING,
    
    /**
     * 支付中
     */
    PAYING,
    
    /**
     * 支付成功
     */
    SUCCESS,
    
    /**
     * 支付取消
     */
    CANCELLED,
    
    /**
     * 支付失败
     */
    FAILED,
    
    /**
     * 处理中
     */
    PROCESSING
}
