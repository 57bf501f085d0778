/*
 * Receives the WeChat SDK's payment callback Intent, lets the SDK parse it and passes the payment
 * outcome to WeChatPayStrategy. onCreate builds the IWXAPI from the configured app ID and hands it
 * the launch Intent. onNewIntent reuses that same instance, so it depends on onCreate having set
 * wxApi. The SDK then calls back onResp or onReq on this activity. onResp sends pay responses
 * through handlePaymentResponse, which derives an order ID from extData before notifying the
 * strategy. Every setup failure and every callback path ends with finish().
 */
package com.evdanex.roadtravel.basiclibrary.payment.strategies.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.payment.config.PaymentConfig
import com.evdanex.roadtravel.basiclibrary.payment.strategies.WeChatPayStrategy

/**
 * 微信支付回调Activity
 *
 * 业务流程：
 * - 接收微信支付回调结果
 * - 解析支付状态和错误信息
 * - 通过WeChatPayStrategy处理回调
 * - 处理完成后结束Activity
 *
 * @see WeChatPayStrategy 微信支付策略
 * @see IWXAPIEventHandler 微信API事件处理器
 * @see PaymentConfig 支付配置管理
 * @see LogManager 日志管理器
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    companion object {
        /**
         * 日志标签 - 支付模块格式
         */
        private const val TAG = "WXPayEntryActivity %s"
    }

    /**
     * 微信API实例
     */
    private var wxApi: IWXAPI? = null

    /**
     * Activity生命周期方法：创建
     *
     * 处理流程：
     * 1. 调用父类onCreate
     * 2. 初始化微信API
     * 3. 处理Intent回调
     * 4. 失败或异常时结束Activity
     *
     * @param savedInstanceState 可能为null的保存状态
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            // 获取微信应用ID
            val weChatAppId = PaymentConfig.getWechatAppId()

            // With no app ID the activity closes before any Intent is parsed, so no result reaches
            // WeChatPayStrategy from this launch.
            if (weChatAppId.isNullOrBlank()) {
                LogManager.e(TAG, "微信AppId未配置")
                finish()
                return
            }

            // 创建微信API实例
            wxApi = WXAPIFactory.createWXAPI(this, weChatAppId, false)

            // 处理微信回调Intent
            val handleResult = wxApi?.handleIntent(intent, this) ?: false

            // A null wxApi falls through the elvis to false and also closes the activity; on true,
            // closing is left to onResp or onReq.
            if (!handleResult) {
                LogManager.w(TAG, "微信回调处理失败")
                finish()
            }

        } catch (e: Exception) {
            LogManager.e(TAG, "WXPayEntryActivity初始化异常", e)
            finish()
        }
    }

    /**
     * Activity生命周期方法：新Intent
     *
     * @param intent 新的Intent，可能为null
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this newer Intent rather than the launch
        // one.
        setIntent(intent)

        // If onCreate returned early, wxApi is still null here, so handleResult is false and the
        // activity finishes.
        try {
            // 处理新的微信回调Intent
            val handleResult = wxApi?.handleIntent(intent, this) ?: false

            if (!handleResult) {
                LogManager.w(TAG, "微信新Intent处理失败")
                finish()
            }
        } catch (e: Exception) {
            LogManager.e(TAG, "处理微信新Intent异常", e)
            finish()
        }
    }

    /**
     * 处理微信请求回调
     *
     * @param req 微信请求，可能为null
     */
    override fun onReq(req: BaseReq?) {
        LogManager.d(TAG, "微信请求回调: ${req?.type}")
        finish()
    }

    /**
     * 处理微信响应回调
     *
     * @param resp 微信响应，可能为null或非PayResp类型
     */
    override fun onResp(resp: BaseResp?) {
        LogManager.d(TAG, "微信响应回调: type=${resp?.type}, errCode=${resp?.errCode}, errStr=${resp?.errStr}")

        // The finally block closes the activity even when the type is not a pay command or the
        // handling throws.
        try {
            // 检查是否为支付响应
            if (resp?.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
                // The as? cast yields null for a pay-typed response that is not a PayResp, which
                // handlePaymentResponse then logs and drops.
                handlePaymentResponse(resp as? PayResp)
            } else {
                LogManager.w(TAG, "未知的微信回调类型: ${resp?.type}")
            }
        } catch (e: Exception) {
            LogManager.e(TAG, "处理微信响应异常", e)
        } finally {
            // 确保Activity正常结束
            finish()
        }
    }

    /**
     * 处理微信支付响应
     *
     * - 解析支付结果
     * - 提取订单信息
     * - 调用策略处理
     *
     * @param payResp 微信支付响应
     */
    private fun handlePaymentResponse(payResp: PayResp?) {
        // A null response returns without calling WeChatPayStrategy, so no result is reported for
        // it.
        if (payResp == null) {
            LogManager.e(TAG, "支付响应为空")
            return
        }

        val errCode = payResp.errCode
        val errStr = payResp.errStr
        val extData = payResp.extData

        // 提取订单ID (从extData解析)
        val orderId = extractOrderIdFromExtData(extData)

        LogManager.d(TAG, "支付结果 - 错误码: $errCode, 错误信息: $errStr, 订单ID: $orderId")

        // 通过策略处理支付结果
        WeChatPayStrategy.handlePaymentResult(orderId, errCode, errStr)
    }

    /**
     * 从extData中提取订单ID
     *
     * extData格式可能为"orderId=xxx"或直接为订单ID
     *
     * @param extData 微信回调的扩展数据
     * @return 订单ID
     */
    private fun extractOrderIdFromExtData(extData: String?): String {
        // When extData is null or blank, or parsing throws, the result is "WECHAT_" plus the
        // current millis, so the strategy always gets a non-empty ID.
        return try {
            when {
                extData.isNullOrBlank() -> {
                    // 如果没有extData，使用时间戳作为备用订单ID
                    "WECHAT_${System.currentTimeMillis()}"
                }
                else -> {
                    // 格式：orderId=xxx，否则直接使用extData作为订单ID
                    val parts = extData.split("=")
                    // For example, "orderId=A12" splits into ["orderId","A12"] and gives "A12".
                    // "orderId=A=B" gives only "A", since parts[1] is taken. "ref=9" fails the key
                    // check and is returned whole.
                    if (parts.size >= 2 && parts[0] == "orderId") parts[1] else extData
                }
            }
        } catch (e: Exception) {
            LogManager.e(TAG, "提取订单ID失败", e)
            "WECHAT_${System.currentTimeMillis()}"
        }
    }

    /**
     * Activity生命周期方法：销毁
     *
     * 清理微信API引用
     */
    override fun onDestroy() {
        super.onDestroy()
        // Dropping the reference means a later onNewIntent on this instance would see null and
        // finish.
        wxApi = null
        LogManager.d(TAG, "WXPayEntryActivity已销毁")
    }
}
