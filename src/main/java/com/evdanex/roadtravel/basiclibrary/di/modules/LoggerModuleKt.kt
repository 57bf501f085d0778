@file:JvmName("LoggerModuleKt")

package com.evdanex.roadtravel.basiclibrary.di.modules

import com.evdanex.roadtravel.basiclibrary.logger.LogManager

/**
 * 扩展函数检查 LogManager 是否已初始化
 */
internal fun LogManager.isInitialized(): Boolean {
    // LogManager exposes its isInitialized flag publicly, so it is read directly.
    return isInitialized
}
