@file:JvmName("ImageModuleKt")

package com.evdanex.roadtravel.basiclibrary.di.modules

import com.evdanex.roadtravel.basiclibrary.image.ImageManager

/**
 * 扩展函数检查 ImageManager 是否已初始化
 */
internal fun ImageManager.isInitialized(): Boolean {
    // ImageManager exposes its isInitialized flag publicly, so it is read directly.
    return isInitialized
}
