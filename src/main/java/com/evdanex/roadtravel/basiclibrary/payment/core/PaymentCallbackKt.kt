/*
 * Creates a builder, runs the given block on it, and returns the built callback.
 */
@file:JvmName("PaymentCallbackKt")

package com.evdanex.roadtravel.basiclibrary.payment.core

/**
 * @title 创建支付回调 DSL
 * @description 提供函数式风格的创建方式
 */
fun paymentCallback(builder: PaymentCallbackBuilder.() -> Unit): PaymentCallback {
    return PaymentCallbackBuilder().apply(builder).build()
}
