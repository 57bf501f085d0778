/*
 * Immutable order record; description is optional and defaults to null.
 */
package com.evdanex.roadtravel.basiclibrary.payment.ui.screens

public data class OrderInfo(
    val orderId: String,
    val title: String,
    val description: String? = null,
    val amount: Double
)
