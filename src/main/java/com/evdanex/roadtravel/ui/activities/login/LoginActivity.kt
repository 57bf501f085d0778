/*
 * Hosts the login screen and closes itself once login succeeds. It uses the activity result to
 * tell the caller whether a phone number must still be bound. LoginScreen receives the view model
 * plus callbacks for success and toasts, and the view model's uiEvents are observed after the
 * content is set. When binding is needed, a ShowBindPhoneDialog event goes to AppEventBus half a
 * second after finish().
 */
package com.evdanex.roadtravel.ui.activities.login

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseActivity
import com.evdanex.roadtravel.common.events.AppEvent
import com.evdanex.roadtravel.common.events.AppEventBus
import com.evdanex.roadtravel.ui.activities.login.screen.LoginScreen
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class LoginActivity : Hilt_LoginActivity() {

    companion object {
        /**
         * Result code returned instead of RESULT_OK when the account still needs a phone number;
         * callers compare resultCode against it.
         */
        const val RESULT_NEED_BIND_PHONE = 100
    }

    private val loginViewModel: LoginViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupContent {
            LoginScreen(
                activity = this,
                model = loginViewModel,
                onLoginSuccess = { isNeedBindPhone -> navigateToMain(isNeedBindPhone) },
                onShowToast = { message -> showToast(message) }
            )
        }
        observeEvents(loginViewModel.uiEvents)
    }

    /**
     * 跳转到主页面
     */
    private fun navigateToMain(isNeedBindPhone: Boolean = false) {
        try {
            if (isNeedBindPhone) {
                setResult(RESULT_NEED_BIND_PHONE)
                
                // 使用EventBus发送绑定手机号弹窗事件
                Handler(Looper.getMainLooper()).postDelayed({
                    AppEventBus.sendEvent(
                        AppEvent.ShowBindPhoneDialog(
                            reason = "为了账号安全，请绑定手机号",
                            source = "LoginSuccess"
                        )
                    )
                }, 500)
            } else {
                // 登录成功
                setResult(RESULT_OK)
            }
            // Both branches reach finish(). The catch also finishes, so an exception from
            // setResult or the posting still closes the screen, with only a debug log.
            finish()
        } catch (e: Exception) {
            LogManager.d(e.toString())
            finish()
        }
    }

}

/**
 * 预览组件
 */
@Preview(showBackground = true)
@Composable
fun LoginScreenPreview() {
    // Calls LoginScreen with no arguments, so the preview relies on its default parameters.
    LoginScreen()
}
