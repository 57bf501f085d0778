/*
 * Hilt module for the singleton component that binds the MVVMUtils and StateUtils objects and
 * creates one app-wide cache, state cache and state history. Every binding is @Singleton, so all
 * injection sites share these instances and their contents.
 */
package com.evdanex.roadtravel.basiclibrary.mvvm.di

import com.evdanex.roadtravel.basiclibrary.mvvm.utils.MVVMUtils
import com.evdanex.roadtravel.basiclibrary.mvvm.utils.StateUtils
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * MVVM 依赖注入模块
 */
@Module
@InstallIn(SingletonComponent::class)
object MVVMModule {

    @Provides
    @Singleton
    fun provideMVVMUtils(): MVVMUtils = MVVMUtils

    @Provides
    @Singleton
    fun provideStateUtils(): StateUtils = StateUtils

    @Provides
    @Singleton
    fun provideSimpleCache(): MVVMUtils.SimpleCache<String, Any> {
        // String-keyed cache created with maxSize set to 100.
        return MVVMUtils.SimpleCache(maxSize = 100)
    }

    @Provides
    @Singleton
    fun provideStateCache(): StateUtils.StateCache<String, Any> {
        return StateUtils.StateCache()
    }

    @Provides
    @Singleton
    fun provideStateHistory(): StateUtils.StateHistory<Any> {
        // State history created with maxSize set to 20.
        return StateUtils.StateHistory(maxSize = 20)
    }
}
