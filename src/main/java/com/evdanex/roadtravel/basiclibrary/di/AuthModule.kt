package com.evdanex.roadtravel.basiclibrary.di

import dagger.Module

/**
 * 认证模块
 *
 * 目前尚未提供任何依赖
 */
@Module
object AuthModule
