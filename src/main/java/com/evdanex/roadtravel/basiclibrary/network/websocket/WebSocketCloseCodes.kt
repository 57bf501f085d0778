/*
 * Named WebSocket close status codes from the protocol's standard range, for comparing against
 * received codes or sending with a close.
 */
package com.evdanex.roadtravel.basiclibrary.network.websocket

/**
 * WebSocket 关闭代码
 */
object WebSocketCloseCodes {
    const val NORMAL_CLOSURE = 1000
    const val GOING_AWAY = 1001
    const val PROTOCOL_ERROR = 1002
    const val UNSUPPORTED_DATA = 1003
    /**
     * Codes 1005, 1006 and 1015 are reserved for reporting locally and must not be sent in a close
     * frame.
     */
    const val NO_STATUS_RECEIVED = 1005
    const val ABNORMAL_CLOSURE = 1006
    const val INVALID_FRAME_PAYLOAD_DATA = 1007
    const val POLICY_VIOLATION = 1008
    const val MESSAGE_TOO_BIG = 1009
    const val MANDATORY_EXTENSION = 1010
    const val INTERNAL_SERVER_ERROR = 1011
    const val SERVICE_RESTART = 1012
    const val TRY_AGAIN_LATER = 1013
    const val BAD_GATEWAY = 1014
    const val TLS_HANDSHAKE = 1015
}
