/*
 * Enumerates three payment channels, each tied to a string resource for its label, a drawable for
 * its icon and an SDK name string; the companion lists every channel or looks one up by constant
 * name.
 */
package com.evdanex.roadtravel.basiclibrary.payment.models

import com.evdanex.roadtravel.R

/**
 * 支付类型枚举
 */
enum class PaymentType(
    /**
     * 支付类型显示名称资源ID
     */
    val displayNameRes: Int,
    
    /**
     * 支付类型图标资源ID
     */
    val iconRes: Int,
    
    /**
     * 对应的第三方SDK名称
     */
    val sdkName: String
) {
    /**
     * 支付宝
     */
    ALIPAY(
        displayNameRes = R.string.payment_type_alipay,
        iconRes = R.drawable.ic_payment_alipay,
        sdkName = "Alipay SDK"
    ),
    
    /**
     * 微信支付
     */
    WECHAT_PAY(
        displayNameRes = R.string.payment_type_wechat,
        iconRes = R.drawable.ic_payment_wechat,
        sdkName = "WeChat Pay SDK"
    ),
    
    /**
     * 银联支付
     */
    UNION_PAY(
        displayNameRes = R.string.payment_type_unionpay,
        iconRes = R.drawable.ic_payment_unionpay,
        sdkName = "UnionPay SDK"
    );
    
    companion object {
        /**
         * 获取所有支付类型
         */
        fun getAllTypes(): List<PaymentType> = values().toList()
        
        /**
         * 根据名称获取支付类型
         */
        fun fromName(name: String): PaymentType? {
            // Matching is exact and case-sensitive on the constant name: "ALIPAY" finds ALIPAY,
            // while "alipay" or an unknown name returns null instead of throwing as valueOf would.
            return values().find { it.name == name }
        }
    }
}
