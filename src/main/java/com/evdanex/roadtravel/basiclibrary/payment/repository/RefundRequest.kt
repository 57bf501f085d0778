package com.evdanex.roadtravel.basiclibrary.payment.repository

/**
 * 退款请求数据类
 * 
 * 包含创建退款请求所需的所有参数
 */
data class RefundRequest(
    /**
     * 原订单ID
     * 需要退款的订单ID
     */
    val orderId: String,
    
    /**
     * 退款ID
     * 用于标识该退款请求
     */
    val refundId: String,
    
    /**
     * 退款金额
     */
    val refundAmount: String,
    
    /**
     * 退款原因
     */
    val refundReason: String,
    
    /**
     * 退款通知地址(可选)
     * 用于接收退款结果的回调地址
     */
    val notifyUrl: String? = null
)
