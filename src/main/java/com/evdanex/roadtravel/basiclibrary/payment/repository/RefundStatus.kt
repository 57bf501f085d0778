/*
 * Defines the three refund states: pending, succeeded and failed.
 */
package com.evdanex.roadtravel.basiclibrary.payment.repository

enum class RefundStatus {
    PENDING,
    SUCCESS,
    FAILED
}
