package com.evdanex.roadtravel.basiclibrary.network.models

/**
 * API业务异常，携带服务端返回的code
 */
class ApiException(
    val code: Int,
    override val message: String
) : Exception(message)
