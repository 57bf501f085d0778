/*
 * Encodes the allowed state transitions as a table keyed by the starting state. isValidTransition
 * looks up the set for that state, and getValidTransitions builds the same set by testing every
 * enum value. No state may move to itself, and only CONNECTING and RECONNECTING lead to CONNECTED.
 */
package com.evdanex.roadtravel.basiclibrary.network.websocket

/**
 * WebSocket状态验证器
 * 验证状态转换是否合法
 */
object WebSocketStateValidator {
    
    /**
     * 验证状态转换是否合法
     * @param fromState 起始状态
     * @param toState 目标状态
     * @return 是否合法
     */
    fun isValidTransition(fromState: WebSocketState, toState: WebSocketState): Boolean {
        // The when is exhaustive over the enum and has no else branch, so adding a WebSocketState
        // fails to compile until that state gets a row here.
        return when (fromState) {
            // From DISCONNECTED, RECONNECTING is not allowed; a new attempt has to go through
            // CONNECTING.
            WebSocketState.DISCONNECTED -> {
                toState in setOf(
                    WebSocketState.CONNECTING,
                    WebSocketState.CLOSED
                )
            }
            
            WebSocketState.CONNECTING -> {
                toState in setOf(
                    WebSocketState.CONNECTED,
                    WebSocketState.ERROR,
                    WebSocketState.DISCONNECTED,
                    WebSocketState.CLOSED
                )
            }
            
            // CONNECTED cannot move straight to CLOSED or CONNECTING; an orderly shutdown passes
            // through CLOSING first.
            WebSocketState.CONNECTED -> {
                toState in setOf(
                    WebSocketState.CLOSING,
                    WebSocketState.ERROR,
                    WebSocketState.DISCONNECTED,
                    WebSocketState.RECONNECTING
                )
            }
            
            WebSocketState.RECONNECTING -> {
                toState in setOf(
                    WebSocketState.CONNECTED,
                    WebSocketState.ERROR,
                    WebSocketState.DISCONNECTED,
                    WebSocketState.CLOSED
                )
            }
            
            WebSocketState.CLOSING -> {
                toState in setOf(
                    WebSocketState.CLOSED,
                    WebSocketState.DISCONNECTED,
                    WebSocketState.ERROR
                )
            }
            
            WebSocketState.CLOSED -> {
                toState in setOf(
                    WebSocketState.CONNECTING,
                    WebSocketState.DISCONNECTED
                )
            }
            
            WebSocketState.ERROR -> {
                toState in setOf(
                    WebSocketState.CONNECTING,
                    WebSocketState.RECONNECTING,
                    WebSocketState.DISCONNECTED,
                    WebSocketState.CLOSED
                )
            }
        }
    }
    
    /**
     * 获取可能的下一个状态
     * @param fromState 当前状态
     * @return 可能的下一个状态集合
     */
    fun getValidTransitions(fromState: WebSocketState): Set<WebSocketState> {
        // Results keep enum declaration order; for CONNECTED this gives DISCONNECTED,
        // RECONNECTING, CLOSING, ERROR.
        return WebSocketState.values()
            .filter { isValidTransition(fromState, it) }
            .toSet()
    }
}
