/*
 * Registers speech recognition with androidx.startup. create gets the shared
 * SpeechRecognitionManager for the context and returns it at once, while the manager's initialize
 * call runs on a background IO coroutine, so a caller can receive the manager before its engine is
 * ready. dependencies has the startup library run the log and permission initializers first, so
 * LogManager already works inside create.
 */
package com.evdanex.roadtravel.startup

import android.content.Context
import androidx.startup.Initializer
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.speech.core.SpeechRecognitionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 语音识别模块初始化器
 */
class SpeechRecognitionInitializer : Initializer<SpeechRecognitionManager> {
    
    companion object {
        private const val TAG = "SpeechRecognitionInitializer"
    }
    
    private val initScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    
    override fun create(context: Context): SpeechRecognitionManager {
        LogManager.d(TAG, "开始初始化语音识别模块")
        
        val manager = SpeechRecognitionManager.getInstance(context)
        
        // 异步初始化语音识别引擎
        initScope.launch {
            // Any exception from initialize is caught and logged here, so a failure never reaches
            // the startup caller; a false result is only logged as a warning and is not retried.
            try {
                val success = manager.initialize()
                if (success) {
                    LogManager.i(TAG, "语音识别模块初始化成功")
                } else {
                    LogManager.w(TAG, "语音识别模块初始化失败")
                }
            } catch (e: Exception) {
                LogManager.e(TAG, "语音识别模块初始化异常", e)
            }
        }
        
        return manager
    }
    
    override fun dependencies(): List<Class<out Initializer<*>>> {
        // 依赖日志和权限初始化器
        return listOf(
            LogManagerInitializer::class.java,
            PermissionInitializer::class.java
        )
    }
}
