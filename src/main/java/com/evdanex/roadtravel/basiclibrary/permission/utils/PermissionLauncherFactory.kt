/*
 * Caches one PermissionLauncher per ComponentActivity in a process-wide map, so repeated calls
 * reuse the same registered launcher. Each new entry adds a lifecycle observer that removes it on
 * onDestroy, and remove and clear drop entries by hand. The map is a plain mutable map with no
 * synchronization of its own.
 */
package com.evdanex.roadtravel.basiclibrary.permission.utils

import androidx.activity.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * 权限启动器工厂
 * 管理 PermissionLauncher 实例的创建和缓存
 */
object PermissionLauncherFactory {
    
    private val launchers = mutableMapOf<ComponentActivity, PermissionLauncher>()
    
    /**
     * 获取或创建权限启动器
     */
    fun getOrCreate(activity: ComponentActivity): PermissionLauncher {
        // The lambda runs only on a cache miss, so the launcher is registered and the cleanup
        // observer is added once per Activity.
        return launchers.getOrPut(activity) {
            val launcher = PermissionLauncher(activity)
            
            // 添加生命周期观察者来清理缓存
            activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    launchers.remove(activity)
                }
            })
            
            launcher
        }
    }
    
    /**
     * 移除指定 Activity 的权限启动器
     */
    fun remove(activity: ComponentActivity) {
        launchers.remove(activity)
    }
    
    /**
     * 清理所有缓存的权限启动器
     */
    fun clear() {
        launchers.clear()
    }
}
