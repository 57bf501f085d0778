/*
 * Keeps the latest network state from NetworkUtils.observeNetworkState and passes each change on
 * to registered listeners. startListening suspends while it collects that flow, so it must run in
 * a coroutine, and each emission updates currentState before listeners are called. addListener
 * replays the stored state to a new listener, and cleanup clears both.
 */
package com.evdanex.roadtravel.basiclibrary.network.utils

import android.content.Context

/**
 * 网络状态管理器
 */
class NetworkStateManager(private val context: Context) {
    
    private val listeners = mutableSetOf<NetworkStateListener>()
    private var currentState: NetworkState? = null
    
    fun addListener(listener: NetworkStateListener) {
        listeners.add(listener)
        // 立即通知当前状态
        currentState?.let { state ->
            if (state.isConnected) {
                listener.onNetworkAvailable(state.type)
            } else {
                listener.onNetworkLost()
            }
        }
    }
    
    fun removeListener(listener: NetworkStateListener) {
        listeners.remove(listener)
    }
    
    suspend fun startListening() {
        NetworkUtils.observeNetworkState(context).collect { state ->
            val previousState = currentState
            currentState = state
            
            // 通知所有监听器
            listeners.toList().forEach { listener ->
                try {
                    // Moving into connected calls onNetworkAvailable and moving out of connected
                    // calls onNetworkLost. Any other difference calls onNetworkChanged, including
                    // a first emission that is disconnected.
                    when {
                        state.isConnected && (previousState?.isConnected != true) -> {
                            listener.onNetworkAvailable(state.type)
                        }
                        !state.isConnected && (previousState?.isConnected == true) -> {
                            listener.onNetworkLost()
                        }
                        state != previousState -> {
                            listener.onNetworkChanged(state)
                        }
                    }
                } catch (e: Exception) {
                    // 防止单个监听器异常影响其他监听器
                    e.printStackTrace()
                }
            }
        }
    }
    
    fun getCurrentState(): NetworkState? = currentState
    
    fun cleanup() {
        listeners.clear()
        currentState = null
    }
}
