package com.evdanex.roadtravel.basiclibrary.mvvm.state

/**
 * 事件处理工具类
 */
object EventUtils {

    /**
     * 创建事件处理器
     */
    fun <T> createEventHandler(): EventHandler<T> {
        return EventHandler()
    }

    /**
     * 创建简单事件处理器
     */
    fun <T> createSimpleEventHandler(): SimpleEventHandler<T> {
        return SimpleEventHandler()
    }

    /**
     * 批量发送事件
     */
    fun <T> EventHandler<T>.sendEvents(events: List<T>) {
        // Each item goes through tryEmit; while the collector is busy the handler's buffer keeps
        // them all, in order.
        events.forEach { sendEvent(it) }
    }

    /**
     * 条件发送事件
     */
    fun <T> EventHandler<T>.sendEventIf(condition: Boolean, event: T) {
        if (condition) {
            sendEvent(event)
        }
    }
}
