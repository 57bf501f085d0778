package com.evdanex.roadtravel.basiclibrary.payment.repository

import com.evdanex.roadtravel.basiclibrary.network.models.ApiResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * 支付API服务接口
 */
interface PaymentApiService {
    /**
     * 创建支付订单
     *
     * @param request 创建支付订单请求
     * @return 创建支付订单响应
     */
    @POST("payment/orders")
    suspend fun createPaymentOrder(
        @Body request: CreatePaymentOrderRequest
    ): ApiResponse<PaymentOrderResponse>
    
    /**
     * 查询支付订单状态
     *
     * @param orderId 订单ID
     * @return 支付订单状态响应
     */
    @GET("payment/orders/{orderId}")
    suspend fun getPaymentOrderStatus(
        @Path("orderId") orderId: String
    ): ApiResponse<PaymentOrderStatusResponse>
    
    /**
     * 申请退款
     *
     * @param request 退款请求参数
     * @return 退款响应
     */
    @POST("payment/refund")
    suspend fun requestRefund(
        @Body request: RefundRequest
    ): ApiResponse<RefundResponse>
    
    /**
     * 查询退款状态
     *
     * @param refundId 退款ID
     * @return 退款状态响应
     */
    @GET("payment/refund/{refundId}")
    suspend fun getRefundStatus(
        @Path("refundId") refundId: String
    ): ApiResponse<RefundStatusResponse>
    
    /**
     * 通知支付结果
     *
     * @param request 支付结果通知请求
     * @return 支付结果通知响应
     */
    @POST("payment/notify")
    suspend fun notifyPaymentResult(
        @Body request: PaymentNotifyRequest
    ): ApiResponse<PaymentNotifyResponse>
}
