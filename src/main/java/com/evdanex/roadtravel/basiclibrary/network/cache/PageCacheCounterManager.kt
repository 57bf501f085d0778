/*
 * Keeps one PageCacheCounter per page key, created on first request; clearing resets a counter
 * before removing it, so any caller still holding it starts a fresh window.
 */
package com.evdanex.roadtravel.basiclibrary.network.cache

import java.util.concurrent.ConcurrentHashMap

/**
 * 页面缓存计数器管理
 */
object PageCacheCounterManager {

    private val counters = ConcurrentHashMap<String, PageCacheCounter>()

    fun getCounter(pageKey: String): PageCacheCounter {
        return counters.getOrPut(pageKey) {
            PageCacheCounter(pageKey)
        }
    }

    fun clearCounter(pageKey: String) {
        counters.remove(pageKey)?.reset()
    }

    fun clearAllCounters() {
        counters.values.forEach { it.reset() }
        counters.clear()
    }
}
