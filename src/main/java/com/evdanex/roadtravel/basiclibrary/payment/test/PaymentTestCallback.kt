package com.evdanex.roadtravel.basiclibrary.payment.test

import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentResult
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentType

/**
 * 支付测试回调接口
 *
 * 用于监听支付测试过程中的各种事件
 */
interface PaymentTestCallback {

    /**
     * 测试开始
     *
     * @param message 测试开始信息
     */
    fun onTestStart(message: String) {}

    /**
     * 测试成功
     *
     * @param message 测试成功信息
     * @param result 测试结果
     */
    fun onTestSuccess(message: String, result: PaymentResult?) {}

    /**
     * 测试错误
     *
     * @param message 错误信息
     * @param result 错误时的测试结果
     */
    fun onTestError(message: String, result: PaymentResult?) {}

    /**
     * 测试取消
     *
     * @param message 取消信息
     * @param result 取消时的测试结果
     */
    fun onTestCancel(message: String, result: PaymentResult?) {}

    /**
     * 测试处理中
     *
     * @param message 处理中信息
     * @param result 处理中的测试结果
     */
    fun onTestProcessing(message: String, result: PaymentResult?) {}

    /**
     * 测试异常
     *
     * @param message 异常信息
     * @param exception 异常对象
     */
    fun onTestException(message: String, exception: Exception?) {}

    /**
     * 策略测试完成
     *
     * @param result 策略测试详情
     */
    fun onStrategyTestComplete(result: PaymentStrategyTestResult) {}

    /**
     * 可用性测试完成
     *
     * @param results 可用性映射
     */
    fun onAvailabilityTestComplete(results: Map<PaymentType, Boolean>) {}
}
