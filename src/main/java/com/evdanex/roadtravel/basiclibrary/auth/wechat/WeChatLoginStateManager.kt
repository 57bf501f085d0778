/*
 * Publishes WeChat login outcomes as one-shot events on one process-wide shared flow that any
 * collector can observe. Callers get the single instance from getInstance and call a send method.
 * Each send method wraps an event, tries a non-suspending emit, and logs the returned flag.
 * Collectors subscribe through loginStateEvents, a read-only view of the same flow. Nothing is
 * replayed, so an event sent while no one collects is never seen later.
 */
package com.evdanex.roadtravel.basiclibrary.auth.wechat

import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 微信登陆状态管理类
 * 
 * 提供登陆状态事件的发送功能，支持在任何地方发送登陆状态事件。
 * 事件会被所有监听该 SharedFlow 的观察者接收。
 * 
 * 使用方式:
 * ```
 * val manager = WeChatLoginStateManager.getInstance()
 * manager.sendLoginSuccessEvent(userInfo)
 * manager.sendLoginFailedEvent("错误信息")
 * ```
 */
class WeChatLoginStateManager private constructor() {

    /**
     * With zero replay and one extra buffer slot, a collector can lag by one event; if it lags
     * further, tryEmit returns false and the new event is dropped instead of suspending the
     * sender.
     */
    private val _loginStateEvents = MutableSharedFlow<WeChatLoginStateEvent>(extraBufferCapacity = 1)

    companion object {
        private const val TAG = "WeChatLoginStateManager %s"

        @Volatile
        private var instance: WeChatLoginStateManager? = null

        // The volatile read skips the lock once the instance is set, and the second null check
        // inside synchronized stops two racing threads from each creating an instance.
        fun getInstance(): WeChatLoginStateManager {
            return instance ?: synchronized(this) {
                instance ?: WeChatLoginStateManager().also { instance = it }
            }
        }
    }

    val loginStateEvents: SharedFlow<WeChatLoginStateEvent> = _loginStateEvents.asSharedFlow()

    fun sendLoginFailedEvent(errorMessage: String) {
        try {
            // The boolean result is only logged, so callers cannot tell that an event was dropped.
            val result = _loginStateEvents.tryEmit(WeChatLoginStateEvent.LoginFailed(errorMessage))
            LogManager.d(TAG, "发送登录失败事件: $errorMessage, 结果: $result")
        } catch (e: Exception) {
            LogManager.e(TAG, "发送登录失败事件异常", e)
        }
    }

    fun sendLoginSuccessEvent(userInfo: WeChatUserInfo) {
        try {
            val result = _loginStateEvents.tryEmit(WeChatLoginStateEvent.LoginSuccess(userInfo))
            LogManager.d(TAG, "发送登录成功事件: ${userInfo.nickname}, 结果: $result")
        } catch (e: Exception) {
            LogManager.e(TAG, "发送登录成功事件异常", e)
        }
    }

    fun sendLoginCancelledEvent() {
        try {
            val result = _loginStateEvents.tryEmit(WeChatLoginStateEvent.LoginCancelled)
            LogManager.d(TAG, "发送登录取消事件, 结果: $result")
        } catch (e: Exception) {
            LogManager.e(TAG, "发送登录取消事件异常", e)
        }
    }

    fun sendServiceNotInitializedEvent() {
        try {
            val result = _loginStateEvents.tryEmit(WeChatLoginStateEvent.ServiceNotInitialized)
            LogManager.d(TAG, "发送服务未初始化事件, 结果: $result")
        } catch (e: Exception) {
            LogManager.e(TAG, "发送服务未初始化事件异常", e)
        }
    }
}
