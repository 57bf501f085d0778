/*
 * Holds one immutable snapshot of a payment flow, keyed by a PaymentStatus that all derived flags
 * read. isSuccess, isError, isCancelled and isProcessing each compare status with a single value,
 * and canRetry is true only for FAILED or CANCELLED. Fields that do not fit the current status
 * stay at their defaults, so an error snapshot carries no amount and a success snapshot no error
 * text. Being a data class, a snapshot is changed by building a new one or using copy(), not in
 * place.
 */
package com.evdanex.roadtravel.basiclibrary.payment.models

/**
 * 支付状态封装
 */
data class PaymentState(
    /**
     * 当前支付状态
     */
    val status: PaymentStatus = PaymentStatus.IDLE,
    
    /**
     * 支付类型
     */
    val paymentType: PaymentType? = null,
    
    /**
     * 订单ID
     */
    val orderId: String? = null,
    
    /**
     * 支付金额
     */
    val amount: String? = null,
    
    /**
     * 错误信息
     */
    val errorMessage: String? = null,
    
    /**
     * 错误代码
     */
    val errorCode: String? = null,
    
    /**
     * 是否正在加载
     */
    val isLoading: Boolean = false,
    
    /**
     * 加载提示信息
     */
    val progressMessage: String? = null,
    
    /**
     * 支付结果详情
     */
    val result: PaymentResult? = null,
    
    /**
     * 额外信息
     */
    val extraData: Map<String, Any> = emptyMap()
) {
    /**
     * 是否支付成功
     */
    val isSuccess: Boolean
        get() = status == PaymentStatus.SUCCESS
    
    /**
     * 是否支付失败
     */
    val isError: Boolean
        get() = status == PaymentStatus.FAILED
    
    /**
     * 是否支付取消
     */
    val isCancelled: Boolean
        get() = status == PaymentStatus.CANCELLED
    
    /**
     * 是否正在处理
     */
    val isProcessing: Boolean
        get() = status == PaymentStatus.PROCESSING
    
    /**
     * 是否可以重试
     */
    val canRetry: Boolean
        get() = status in listOf(PaymentStatus.FAILED, PaymentStatus.CANCELLED)
    
    /**
     * Each factory sets status and isLoading together: loading, paying and processing mark
     * isLoading true with a progress message, while success, error and cancelled leave it false.
     * The result-based factories copy paymentType and orderId from the PaymentResult and keep the
     * result itself in result. No factory yields INITIALIZING. Example: error(result) gives status
     * FAILED, so isError and canRetry are true, isSuccess is false and amount stays null.
     */
    companion object {
        /**
         * 创建初始状态
         */
        fun idle(): PaymentState = PaymentState()
        
        /**
         * 创建加载状态
         */
        fun loading(
            paymentType: PaymentType? = null,
            orderId: String? = null,
            message: String? = null
        ): PaymentState = PaymentState(
            status = PaymentStatus.PREPARING,
            paymentType = paymentType,
            orderId = orderId,
            isLoading = true,
            progressMessage = message
        )
        
        /**
         * 创建支付中状态
         */
        fun paying(
            paymentType: PaymentType,
            orderId: String,
            amount: String
        ): PaymentState = PaymentState(
            status = PaymentStatus.PAYING,
            paymentType = paymentType,
            orderId = orderId,
            amount = amount,
            isLoading = true,
            progressMessage = "正在支付..."
        )
        
        /**
         * 创建成功状态
         */
        fun success(result: PaymentResult.Success): PaymentState = PaymentState(
            status = PaymentStatus.SUCCESS,
            paymentType = result.paymentType,
            orderId = result.orderId,
            amount = result.amount,
            result = result
        )
        
        /**
         * 创建错误状态
         */
        fun error(result: PaymentResult.Error): PaymentState = PaymentState(
            status = PaymentStatus.FAILED,
            paymentType = result.paymentType,
            orderId = result.orderId,
            errorMessage = result.errorMessage,
            errorCode = result.errorCode,
            result = result
        )
        
        /**
         * 创建取消状态
         */
        fun cancelled(result: PaymentResult.Cancel): PaymentState = PaymentState(
            status = PaymentStatus.CANCELLED,
            paymentType = result.paymentType,
            orderId = result.orderId,
            result = result
        )
        
        /**
         * 创建处理中状态
         */
        fun processing(result: PaymentResult.Processing): PaymentState = PaymentState(
            status = PaymentStatus.PROCESSING,
            paymentType = result.paymentType,
            orderId = result.orderId,
            isLoading = true,
            progressMessage = result.message,
            result = result
        )
    }
}
