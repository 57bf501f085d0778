package com.evdanex.roadtravel.basiclibrary.payment.repository

/**
 * 退款响应数据类
 * 
 * 包含退款请求的基本返回信息
 */
data class RefundResponse(
    /**
     * 退款ID
     */
    val refundId: String,
    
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
    val refundTime: Long? = null
)
