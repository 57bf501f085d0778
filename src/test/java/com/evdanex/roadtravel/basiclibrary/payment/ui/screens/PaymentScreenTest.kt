/*
 * Drives the payment screen, its view model, PaymentButton and PaymentRepository inside a bare
 * ComponentActivity, while the backend records orders, notifications and refunds. Before each
 * test, configureMerchants gives PaymentConfig a new RSA key pair for Alipay and fixed WeChat Pay
 * settings. WeChat payments are answered by catching the started WXPayEntryActivity intent and
 * creating that activity with it. Alipay answers reach the callbacks with no such step. The tests
 * expect unpaid answers to come back as cancellations that leave the order PENDING, and expect a
 * refund to succeed only after markOrderPaid.
 */
package com.evdanex.roadtravel.basiclibrary.payment.ui.screens

import com.evdanex.roadtravel.offMain
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.evdanex.roadtravel.TestBackend
import com.evdanex.roadtravel.awaitCondition
import com.evdanex.roadtravel.basiclibrary.auth.TokenManager
import com.evdanex.roadtravel.basiclibrary.network.NetworkManager
import com.evdanex.roadtravel.basiclibrary.payment.config.PaymentConfig
import com.evdanex.roadtravel.basiclibrary.payment.core.PaymentCallback
import com.evdanex.roadtravel.basiclibrary.payment.core.PaymentManager
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentRequest
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentResult
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentStatus
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentType
import com.evdanex.roadtravel.basiclibrary.payment.repository.PaymentRepository
import com.evdanex.roadtravel.basiclibrary.payment.state.PaymentViewModel
import com.evdanex.roadtravel.basiclibrary.payment.strategies.wxapi.WXPayEntryActivity
import com.evdanex.roadtravel.basiclibrary.payment.ui.components.PaymentButton
import java.math.BigDecimal
import java.security.KeyPairGenerator
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaymentScreenTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            TestBackend.server
        }
    }

    val rule = createAndroidComposeRule<ComponentActivity>()

    /** The host activity of the screens under test is not in the app's manifest: declare it first. */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<Application>()
                // Must run before base.evaluate(), which is where the wrapped rule launches the
                // activity.
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(rule)

    private val server get() = TestBackend.server
    private val repository get() = PaymentRepository.getInstance()

    /** The merchant settings a deployment supplies (the stand-ins take any). */
    @Before
    fun configureMerchants() {
        // Makes a new 2048-bit RSA pair for each test. The private key goes in as Base64 of its
        // PKCS#8 encoding and the public key as Base64 of its X.509 encoding.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val b64 = Base64.getEncoder()
        PaymentConfig.configureAlipay("2021-stand-in", b64.encodeToString(keys.private.encoded), b64.encodeToString(keys.public.encoded))
        PaymentConfig.configureWeChatPay("wx-stub-app", "stub-mch", "stub-key")
    }

    /**
     * True when a node with exactly this text exists, false when assertExists throws.
     */
    private fun shown(text: String) = runCatching { rule.onNodeWithText(text).assertExists() }.isSuccess

    /**
     * Registers a fresh account, keeps its token for the payment requests and returns it for
     * header checks.
     */
    private fun logIn(): String = NetworkManager.getApiService(rule.activity).let { api -> offMain {
        val token = api
            .register(username = "pay${System.nanoTime()}", password = "secret1").getDataOrThrow().token
        TokenManager.saveTokens(token, null, 7200)
        token
    } }

    /** WeChat answers through <package>.wxapi.WXPayEntryActivity, as the stand-in app starts it. */
    private fun answerFromWeChat() {
        val app = shadowOf(rule.activity.application)
        var intent: Intent? = null
        rule.awaitCondition {
            // Drains started activities until the WeChat entry intent shows up, skipping any
            // others.
            intent = generateSequence { app.nextStartedActivity }
                .firstOrNull { it.component?.className == "${rule.activity.packageName}.wxapi.WXPayEntryActivity" }
            intent != null
        }
        // Creating the activity with that intent delivers WeChat's answer to the app.
        Robolectric.buildActivity(WXPayEntryActivity::class.java, intent).create()
    }

    /**
     * Returns the server's status string for the order, read through the repository. getOrThrow
     * fails the test if the fetch fails.
     */
    private fun status(orderId: String) = runBlocking { repository.getPaymentOrderStatus(orderId) }.getOrThrow().status

    @Test
    fun weChatPaymentOnThePaymentScreenIsAnsweredUnpaid() {
        val token = logIn()
        val orderId = "RT${System.nanoTime()}"
        lateinit var vm: PaymentViewModel
        rule.setContent {
            // Keeps the view model the screen uses, so its results and state can be read
            // afterwards.
            vm = viewModel()
            PaymentScreen(orderInfo = OrderInfo(orderId, "行程会员", "30天会员", 0.01), viewModel = vm)
        }
        rule.awaitCondition { shown("微信支付") && shown("支付宝") }
        // UnionPay is not offered on this screen.
        assertFalse(shown("云闪付"))
        rule.onNodeWithText("微信支付").performClick()
        // The button label includes the amount: 0.01 is shown as ¥0.01.
        rule.onNodeWithText("立即支付 ¥0.01").performClick()
        answerFromWeChat()

        rule.awaitCondition { shown("支付已取消") }
        rule.onNodeWithText("重新支付").assertExists()
        // WeChat echoes the order id in extData, and the answer is matched to it
        assertEquals(orderId, (vm.paymentResult.value as PaymentResult.Cancel).orderId)
        val created = server.lastRequest("payment/orders")!!
        assertEquals(token, created.header("token"))
        // An unpaid answer leaves the order PENDING on the server.
        assertEquals("PENDING", status(orderId))
        // The outcome is reported to payment/notify, and the last such request must name this
        // order and CANCELLED.
        rule.awaitCondition { server.lastRequest("payment/notify")?.body?.contains(orderId) == true }
        assertTrue(server.lastRequest("payment/notify")!!.body.contains("CANCELLED"))

        // 重新支付: a second round for the same order, again unpaid
        rule.onNodeWithText("重新支付").performClick()
        answerFromWeChat()
        rule.awaitCondition { shown("支付已取消") }
        // The second round also ends in CANCELLED, and the order stays PENDING.
        assertEquals(PaymentStatus.CANCELLED, vm.paymentState.value.status)
        assertEquals("PENDING", status(orderId))
    }

    @Test
    fun alipayAndItsRetryAreAnsweredUnpaidAndUnionPayIsRefused() {
        // Used directly without Compose, and init comes before startPayment.
        val vm = PaymentViewModel()
        vm.init(rule.activity)
        val request = PaymentRequest("AL${System.nanoTime()}", BigDecimal("12.50"), "自驾套餐")
        val results = mutableListOf<PaymentResult>()
        vm.startPayment(rule.activity, PaymentType.ALIPAY, request) { results += it }
        // Alipay answers without a separate step. The wait allows up to 20 s.
        rule.awaitCondition(20_000) { results.size == 1 }
        val cancel = results[0] as PaymentResult.Cancel
        assertEquals(request.orderId, cancel.orderId)
        assertEquals(PaymentStatus.CANCELLED, vm.paymentState.value.status)
        // The view model offers only Alipay and WeChat Pay.
        assertEquals(listOf(PaymentType.ALIPAY, PaymentType.WECHAT_PAY), vm.availablePaymentTypes.value)

        val retried = mutableListOf<PaymentResult>()
        vm.retryPayment(rule.activity, object : PaymentCallback {
            override fun onPaymentSuccess(result: PaymentResult.Success) { retried += result }
            override fun onPaymentCancel(result: PaymentResult.Cancel) { retried += result }
            override fun onPaymentError(result: PaymentResult.Error) { retried += result }
        })
        rule.awaitCondition(20_000) { retried.isNotEmpty() }
        // The retry answers with exactly one result, a cancellation equal to the first one.
        assertEquals(cancel, retried.single())

        // UnionPay is refused with an Error carrying PAYMENT_UNAVAILABLE, and PaymentManager's
        // shared state turns FAILED.
        vm.startPayment(rule.activity, PaymentType.UNION_PAY, request.copy(orderId = "UP${System.nanoTime()}")) { results += it }
        rule.awaitCondition { results.size == 2 }
        val refused = results[1] as PaymentResult.Error
        assertEquals("PAYMENT_UNAVAILABLE", refused.errorCode)
        assertEquals(PaymentStatus.FAILED, PaymentManager.paymentState.value.status)
    }

    @Test
    fun onlyAnOrderTheTestMarksPaidIsPaidAndCanBeRefunded() {
        logIn()
        repository.init(rule.activity)
        val orderId = "RF${System.nanoTime()}"
        runBlocking {
            repository.createPaymentOrder(PaymentType.WECHAT_PAY, PaymentRequest(orderId, BigDecimal("9.90"), "积分包")).getOrThrow()
        }
        assertEquals("PENDING", status(orderId))
        // A refund of an unpaid order fails. Its refund number R1… differs from the number of the
        // later refund that succeeds.
        assertTrue(runBlocking { repository.requestRefund(orderId, "R1$orderId", "9.90", "不想要了") }.isFailure)

        // Marking the order paid on the backend is what gives it a transaction id and a pay time.
        server.markOrderPaid(orderId)
        val paid = runBlocking { repository.getPaymentOrderStatus(orderId) }.getOrThrow()
        assertEquals("PAID", paid.status)
        assertTrue(paid.transactionId!!.isNotEmpty())
        assertTrue(paid.payTime!! > 0)

        val refund = runBlocking { repository.requestRefund(orderId, "R2$orderId", "9.90", "不想要了") }.getOrThrow()
        // The refund succeeds at once. Its status names the order and the full amount, and the
        // order becomes REFUNDED.
        assertEquals("SUCCESS", refund.status)
        val refundStatus = runBlocking { repository.getRefundStatus("R2$orderId") }.getOrThrow()
        assertEquals(orderId, refundStatus.orderId)
        assertEquals("9.90", refundStatus.refundAmount)
        assertEquals("REFUNDED", status(orderId))
    }

    @Test
    fun paymentButtonWithItsDefaultsPaysThroughTheDialog() {
        val results = mutableListOf<PaymentResult>()
        rule.setContent {
            // Only the required arguments are passed, so the button's defaults decide the dialog
            // and the payment types.
            PaymentButton(amount = 0.01, orderId = "PB${System.nanoTime()}", onPaymentResult = { results += it })
        }
        rule.onNodeWithText("立即支付 ¥0.01").performClick()
        rule.awaitCondition { shown("选择支付方式") }
        rule.onNodeWithText("支付宝").performClick()
        rule.awaitCondition(20_000) { results.isNotEmpty() }
        assertTrue(results.single() is PaymentResult.Cancel)
        // The dialog closes once the result comes back.
        assertFalse(shown("选择支付方式"))
    }
}
