/*
 * Reacts to one business status code, 900022, by posting a ShowBindPhoneDialog event on
 * AppEventBus with source "NetworkError". An AtomicBoolean stops repeated codes from posting more
 * events until it is cleared, which happens 3000 ms later on the main looper. The flag lives in
 * the companion object, so every instance of the class shares it. handleBindPhoneStatus returns
 * whether the code was consumed, while isShowingBindDialog and resetDialogState read and clear
 * that same flag.
 */
package com.evdanex.roadtravel.basiclibrary.network.interceptors

import android.os.Handler
import android.os.Looper
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.common.events.AppEvent
import com.evdanex.roadtravel.common.events.AppEventBus
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 绑定手机业务状态码处理器
 * 
 * 专门处理绑定手机相关的业务状态码，避免重复弹窗
 */
class BindPhoneStatusHandler {
    
    companion object {
        private const val TAG = "BindPhoneStatusHandler"
        // 用于防止重复弹窗的标志位
        private val isShowingBindDialog = AtomicBoolean(false)
        
        // 绑定手机相关的业务状态码
        private const val BIND_PHONE_REQUIRED_CODE = 900022
    }
    
    /**
     * 处理绑定手机业务状态码
     * @param code 业务状态码
     * @param message 错误消息
     * @return 是否已处理
     */
    fun handleBindPhoneStatus(code: Int, message: String): Boolean {
        // Any other code returns false with no side effects, so the caller keeps handling it.
        return when (code) {
            BIND_PHONE_REQUIRED_CODE -> {
                LogManager.w(TAG, "检测到需要绑定手机的业务码: $code, 消息: $message")
                handleBindPhoneRequired(message)
                true
            }
            else -> false
        }
    }
    
    /**
     * 处理需要绑定手机的情况
     */
    private fun handleBindPhoneRequired(message: String) {
        // 检查是否已经在显示弹窗，避免重复弹窗
        if (isShowingBindDialog.compareAndSet(false, true)) {
            // Only the caller whose compareAndSet flipped the flag from false to true gets here;
            // concurrent callers take the else branch and send nothing.
            try {
                LogManager.d(TAG, "开始处理绑定手机弹窗逻辑")
                
                // 使用AppEventBus发送绑定手机弹窗事件
                AppEventBus.sendEvent(AppEvent.ShowBindPhoneDialog(message, "NetworkError"))
                LogManager.d(TAG, "绑定手机弹窗事件已发送")
                
                // 延迟3秒重置标志位，避免立即重置
                Handler(Looper.getMainLooper()).postDelayed({
                    // This runs 3000 ms after the event is sent, whether or not a dialog is still
                    // open; another 900022 arriving inside that window is only logged.
                    isShowingBindDialog.set(false)
                    LogManager.d(TAG, "绑定手机弹窗状态已重置")
                }, 3000)
            } catch (e: Exception) {
                // On failure the flag is cleared at once, so the next 900022 can try again instead
                // of waiting out the delay.
                LogManager.e(TAG, "处理绑定手机弹窗异常", e)
                // 发生异常时立即重置状态
                isShowingBindDialog.set(false)
            }
        } else {
            LogManager.d(TAG, "正在显示绑定手机弹窗，跳过重复操作")
        }
    }
    
    /**
     * 检查是否正在显示绑定手机弹窗
     */
    fun isShowingBindDialog(): Boolean {
        return isShowingBindDialog.get()
    }
    
    /**
     * 手动重置弹窗状态
     */
    fun resetDialogState() {
        // This clears the flag immediately, but a delayed reset that is already posted still runs
        // later and clears it again.
        isShowingBindDialog.set(false)
        LogManager.d(TAG, "绑定手机弹窗状态已重置")
    }
}
