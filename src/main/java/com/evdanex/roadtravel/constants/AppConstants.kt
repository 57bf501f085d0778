/*
 * Holds compile-time string constants for the app's display name, company, filing numbers,
 * agreement and privacy page URLs, and contact details. Because each is a const val, its value is
 * inlined at every use site.
 */
package com.evdanex.roadtravel.constants

/**
 * 应用级全局常量
 */
object AppConstants {
    const val APP_NAME = "义伴AI"
    const val COMPANY_NAME = "Example Corp"
    const val ICP_FILING_NUMBER = "沪ICP备2023006740号-4A"
    const val USER_AGREEMENT_URL = "https://app.example/static/service.html"
    const val PRIVACY_POLICY_URL = "https://app.example/static/privacy-policy.html"
    const val ALGORITHM_FILING_NUMBER = "110108823483901230065"
    /** 客服热线 */
    const val CUSTOMER_SERVICE_PHONE = ""
    /** 反馈邮箱 */
    const val FEEDBACK_EMAIL = ""
    /** 官网地址 */
    const val OFFICIAL_WEBSITE_URL = ""
}
