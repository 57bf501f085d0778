package com.evdanex.roadtravel.basiclibrary.mvvm.di

import javax.inject.Qualifier

/**
 * 状态缓存
 */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class StateCache
