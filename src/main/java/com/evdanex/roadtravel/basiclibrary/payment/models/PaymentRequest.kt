package com.evdanex.roadtravel.basiclibrary.payment.models

import java.math.BigDecimal

/**
 * 支付请求参数
 * 
 * 封装支付请求的所有必要参数。
 * 可通过额外参数为不同支付方式添加特定参数。
 * 
 * @param orderId 订单ID，唯一标识支付请求
 * @param amount 支付金额，单位：元
 * @param title 支付标题，显示给用户
 * @param description 支付描述，可选
 * @param notifyUrl 异步通知URL，支付结果通知地址
 * @param returnUrl 同步返回URL，支付完成后返回地址
 * @param extraParams 额外参数，用于特定支付方式
 * @param timestamp 请求时间戳，参与签名参数
 */
data class PaymentRequest(
    val orderId: String,
    val amount: BigDecimal,
    val title: String,
    val description: String? = null,
    val notifyUrl: String? = null,
    val returnUrl: String? = null,
    val extraParams: Map<String, String> = emptyMap(),
    val timestamp: Long = System.currentTimeMillis()
) {
    
    /**
     * 获取金额字符串（用于签名和传输）
     * 
     * @return 金额字符串（不使用科学计数法）
     */
    fun getAmountString(): String {
        // Keeps the scale without an exponent: 1E+2 gives "100" and 10.50 gives "10.50".
        return amount.toPlainString()
    }
    
    /**
     * 获取金额分
     * 
     * @return 金额（分），小数部分被截断
     */
    fun getAmountInCents(): Long {
        // Converts to a Long by truncating toward zero, so 12.345 becomes 1234.5 and then 1234. If
        // the value overflows, only the low-order bits are kept.
        return amount.multiply(BigDecimal(100)).toLong()
    }
    
    /**
     * 验证请求参数是否有效
     * 
     * @return 是否有效
     */
    fun isValid(): Boolean {
        // Zero is rejected, and so are whitespace-only IDs and titles.
        return orderId.isNotBlank() && 
               amount > BigDecimal.ZERO && 
               title.isNotBlank()
    }
    
    /**
     * 获取用于签名的参数Map
     * 
     * @return 签名参数Map
     */
    fun getSignatureParams(): MutableMap<String, String> {
        val params = mutableMapOf<String, String>()
        params["order_id"] = orderId
        params["amount"] = getAmountString()
        params["title"] = title
        description?.let { params["description"] = it }
        notifyUrl?.let { params["notify_url"] = it }
        returnUrl?.let { params["return_url"] = it }
        params["timestamp"] = timestamp.toString()
        // This runs after the standard fields, so an extraParams key such as "amount" replaces the
        // standard value.
        params.putAll(extraParams)
        return params
    }
    
    companion object {
        /**
         * 创建简单的支付请求
         * 
         * @param orderId 订单ID
         * @param amount 支付金额
         * @param title 支付标题
         * @return 支付请求参数
         */
        fun simple(orderId: String, amount: Double, title: String): PaymentRequest {
            return PaymentRequest(
                orderId = orderId,
                amount = amount.toBigDecimal(),
                title = title
            )
        }
        
        /**
         * 创建带描述的支付请求
         * 
         * @param orderId 订单ID
         * @param amount 支付金额
         * @param title 支付标题
         * @param description 支付描述
         * @return 支付请求参数
         */
        fun withDescription(
            orderId: String, 
            amount: Double, 
            title: String, 
            description: String
        ): PaymentRequest {
            return PaymentRequest(
                orderId = orderId,
                amount = amount.toBigDecimal(),
                title = title,
                description = description
            )
        }
    }
}
