/*
 * Sets up PaymentManager at startup. It reads the debuggable flag once and passes it to
 * PaymentManager.init. For debug builds it then writes test gateway settings into PaymentConfig;
 * for release builds it only logs a warning. Afterwards it logs the payment types that
 * PaymentConfig reports as enabled and returns the PaymentManager object. Any exception is logged
 * and rethrown.
 */
package com.evdanex.roadtravel.startup

import android.content.Context
import androidx.startup.Initializer
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.payment.config.PaymentConfig
import com.evdanex.roadtravel.basiclibrary.payment.core.PaymentManager

/**
 * 支付框架初始化器
 *
 * 基于 App Startup 的支付框架初始化组件
 * - 配置 PaymentManager 支付管理器
 * - 区分调试和发布环境
 * - 配置支付参数和环境
 * - 在日志管理器和网络框架之后初始化
 */
class PaymentManagerInitializer : Initializer<PaymentManager> {

    companion object {
        private const val TAG = "PaymentManagerInitializer"
    }

    /**
     * 创建支付管理器实例
     *
     * @param context Android应用程序上下文
     * @return PaymentManager单例实例
     */
    override fun create(context: Context): PaymentManager {
        try {
            // 初始化支付框架（根据构建类型区分配置）
            val isDebugBuild = isDebugBuild(context)
            // PaymentConfig is filled only after this call returns, so init runs before any
            // gateway values are set.
            PaymentManager.init(context, isDebugBuild)

            // 根据环境配置支付参数
            if (isDebugBuild) {
                configureTestPaymentParams()
                LogManager.d(TAG, "支付框架初始化成功（测试模式）")
            } else {
                configureProductionPaymentParams()
                LogManager.d(TAG, "支付框架初始化成功（生产模式）")
            }

            // 验证支付框架状态
            val enabledMethods = PaymentConfig.getEnabledPaymentTypes()
            LogManager.d(TAG, "支付框架状态 - 已启用支付方式: ${enabledMethods.map { it.name }}")

            LogManager.i(TAG, "支付框架通过androidx.startup初始化成功")

            return PaymentManager
        } catch (exception: Exception) {
            LogManager.e(TAG, "支付框架初始化失败", exception)
            throw exception
        }
    }

    /**
     * 声明依赖关系
     * 支付框架依赖 LogManager 和 NetworkManager
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        // NetworkCoreInitializer is not listed itself. Its setup still runs first because
        // NetworkInitializer calls it.
        return listOf(
            LogManagerInitializer::class.java,
            NetworkInitializer::class.java
        )
    }

    /**
     * 判断是否为调试构建
     */
    private fun isDebugBuild(context: Context): Boolean {
        // Uses the same debuggable-flag check as ImageManagerInitializer. If the lookup throws,
        // the build is treated as release, which selects the production branch.
        return try {
            (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 配置测试环境支付参数
     */
    private fun configureTestPaymentParams() {
        // 这里提供示例参数
        PaymentConfig.configureAlipay(
            appId = "ALIPAY_APP_ID_PLACEHOLDER", // 测试环境支付宝AppID
            privateKey = "ALIPAY_PRIVATE_KEY_PLACEHOLDER", // 测试私钥
            publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA..." // 测试公钥
        )

        // After WeChat Pay receives its app ID, merchant number and key, the timeout is set to
        // 15000 ms, so test payments give up after 15 seconds.
        PaymentConfig.configureWeChatPay(
            appId = "WECHAT_APP_ID_PLACEHOLDER", // 测试环境微信AppID
            merchantId = "WECHAT_MCH_ID_PLACEHOLDER", // 测试环境商户号
            apiKey = "WECHAT_MCH_KEY_PLACEHOLDER" // 测试环境商户密钥
        )

        // 设置测试环境支付超时时间
        PaymentConfig.setPaymentTimeout(15000L)
    }

    /**
     * 配置生产环境支付参数
     * 目前仅输出未配置的警告
     */
    private fun configureProductionPaymentParams() {
        LogManager.w(TAG, "生产环境支付参数未配置，请在实际部署前配置真实的支付参数")
    }
}
