/*
 * Binds SpeechRecognitionManager in Hilt's singleton component by returning
 * SpeechRecognitionManager.getInstance(context) directly, with no provider cache or init step in
 * this module.
 */
package com.evdanex.roadtravel.basiclibrary.di.modules

import android.content.Context
import com.evdanex.roadtravel.basiclibrary.speech.core.SpeechRecognitionManager
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * 语音识别依赖注入模块
 *
 * 提供语音识别管理器的依赖注入配置
 * 使用单例模式确保系统资源的统一管理
 */
@Module
@InstallIn(SingletonComponent::class)
object SpeechModule {

    /**
     * 提供语音识别管理器实例
     *
     * 使用单例模式确保语音识别资源的统一管理
     *
     * @param context 应用程序上下文
     * @return 语音识别管理器单例实例
     */
    @Provides
    @Singleton
    fun provideSpeechRecognitionManager(
        @ApplicationContext context: Context
    ): SpeechRecognitionManager {
        // Hilt's @Singleton scope means this runs at most once per singleton component, and later
        // injections receive the stored value.
        return SpeechRecognitionManager.getInstance(context)
    }
}
