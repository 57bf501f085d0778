package com.evdanex.roadtravel.ui.fragments.profile

/**
 * 订单数量统计类
 */
data class OrderCounts(
    val totalOrders: Int = 0,      // 全部订单
    val pendingPayment: Int = 0,   // 待付款
    val pendingTravel: Int = 0,    // 待乘坐
    val afterSales: Int = 0        // 售后
)
