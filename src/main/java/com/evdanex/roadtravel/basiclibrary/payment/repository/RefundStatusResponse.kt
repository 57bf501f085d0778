package com.evdanex.roadtravel.basiclibrary.payment.repository

/**
 * 退款状态查询响应数据类
 * 
 * 包含退款状态的详细信息
 */
data class RefundStatusResponse(
    /**
     * 退款ID
     */
    val refundId: String,
    
    /**
     * 原订单ID
     */
    val orderId: String,
    
    /**
     * 退款状态
     * 如：PENDING（待处理）、SUCCESS（成功）、FAILED（失败）等
     */
    val status: String,
    
    /**
     * 退款金额
     */
    val refundAmount: String,
    
    /**
     * 退款时间（时间戳，可为空）
     */
    val refundTime: Long? = null,
    
    /**
     * 退款失败原因（可为空）
     */
    val failReason: String? = null
)
