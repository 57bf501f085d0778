@file:JvmName("NetworkModuleKt")

package com.evdanex.roadtravel.basiclibrary.di.modules

import com.evdanex.roadtravel.basiclibrary.network.NetworkManager

/**
 * 扩展函数检查 NetworkManager 是否已初始化
 */
internal fun NetworkManager.isInitialized(): Boolean {
    // NetworkManager exposes its isInitialized flag publicly, so it is read directly.
    return isInitialized
}
