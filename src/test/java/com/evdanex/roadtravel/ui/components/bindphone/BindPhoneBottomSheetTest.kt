/*
 * Checks the bind-phone sheet for a logged-in WeChat user who has no phone. After privacy consent,
 * the user is logged in through LoginViewModel.saveAndLogin. An unrelated API call made on a
 * background thread then brings up the sheet "绑定手机" over MainActivity. The test enters a phone,
 * takes the type-4 code the server issued, and confirms "同意并绑定". The front/login_auth request must
 * carry that code. Afterwards the same chat-list call answers code 0.
 */
package com.evdanex.roadtravel.ui.components.bindphone

import com.evdanex.roadtravel.agreeToPrivacy
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.evdanex.roadtravel.TestBackend
import com.evdanex.roadtravel.awaitCondition
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.ui.activities.login.LoginViewModel
import com.evdanex.roadtravel.ui.activities.login.appApi
import com.evdanex.roadtravel.ui.activities.login.awaitShown
import com.evdanex.roadtravel.ui.activities.login.offMain
import com.evdanex.roadtravel.ui.activities.login.tap
import com.evdanex.roadtravel.ui.activities.main.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class BindPhoneBottomSheetTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            TestBackend.server
        }
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val server get() = TestBackend.server

    /**
     * Counts only text fields in the window that contains "绑定手机", so fields of the screen under
     * the sheet are skipped.
     */
    private fun sheetField(index: Int) =
        rule.onAllNodes(hasSetTextAction() and hasAnyAncestor(hasAnyDescendant(hasText("绑定手机"))))[index]

    @Test
    fun code900022OpensTheSheetAndLoginAuthBindsThePhone() {
        rule.agreeToPrivacy()
        // 无手机号的微信用户已登录
        rule.offMain { LoginViewModel().saveAndLogin(appApi.login(1, code = "wxcode-o${"ab".repeat(16)}-0001")) }

        // Started on a plain thread and not awaited: its answer is what raises the sheet, and the
        // main thread must stay free to show it.
        thread { runBlocking { appApi.getChatList() } }
        rule.awaitShown("绑定手机")

        val phone = "13900000001"
        sheetField(0).performTextInput(phone)
        rule.tap("获取验证码")
        rule.awaitCondition { server.phoneCodeFor(phone, 4) != null }
        val code = server.phoneCodeFor(phone, 4)!!
        sheetField(1).performTextInput(code)
        rule.tap("绑定")
        rule.onNodeWithText("同意并绑定").performClick()
        rule.awaitCondition { ShadowToast.getTextOfLatestToast() == "手机绑定成功" }

        assertEquals(code, server.lastRequest("front/login_auth")!!.query["phone_code"])
        // After binding, the call that raised the sheet now succeeds with code 0.
        assertEquals(0, rule.offMain { appApi.getChatList() }.code)
    }
}
