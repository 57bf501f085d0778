/*
 * Broadcasts cache-fallback hits to registered listeners. The copy-on-write set allows
 * registration changes during notification and ignores duplicates, and a listener that throws does
 * not stop the rest.
 */
package com.evdanex.roadtravel.basiclibrary.network.cache

import java.util.concurrent.CopyOnWriteArraySet

/**
 * 缓存降级通知器
 * 用于在缓存命中时通知已注册的监听者
 */
object StaleFallbackNotifier {

    interface Listener {
        fun onCacheHit(url: String) {}
    }

    private val listeners: MutableSet<Listener> = CopyOnWriteArraySet()

    fun register(listener: Listener) {
        listeners.add(listener)
    }

    fun unregister(listener: Listener) {
        listeners.remove(listener)
    }

    fun notifyCacheHit(url: String) {
        listeners.forEach { l ->
            runCatching { l.onCacheHit(url) }
        }
    }
}
