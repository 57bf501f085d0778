package com.evdanex.roadtravel.basiclibrary.mvvm.di

import javax.inject.Qualifier

/**
 * MVVM 缓存限定符
 */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class MVVMCache
