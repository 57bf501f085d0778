package com.evdanex.roadtravel.basiclibrary.payment.utils

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale

/**
 * 支付工具类
 */
object PaymentUtils {

    private const val NONCE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

    private val random = SecureRandom()

    @PublishedApi
    internal val gson = Gson()

    /**
     * 生成随机字符串（字母和数字）
     */
    fun generateNonceStr(length: Int = 32): String =
        (1..length).map { NONCE_CHARS[random.nextInt(NONCE_CHARS.length)] }.joinToString("")

    /**
     * 当前时间，支付宝接口要求的 yyyy-MM-dd HH:mm:ss 格式
     */
    fun getCurrentTimestamp(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())

    fun toJsonString(obj: Any): String = gson.toJson(obj)

    inline fun <reified T> fromJsonString(json: String): T = gson.fromJson(json, T::class.java)

    /**
     * 支付宝 RSA2 签名：除 sign 外的非空参数按键名排序，拼成 key=value&key=value，
     * 用 PKCS#8 私钥做 SHA256withRSA，结果 Base64 编码
     *
     * @param params 参与签名的参数
     * @param privateKey Base64 编码的 PKCS#8 私钥（可带 PEM 头尾）
     */
    fun generateAlipaySign(params: Map<String, String>, privateKey: String): String {
        val content = params.toSortedMap()
            .filter { (key, value) -> key != "sign" && value.isNotEmpty() }
            .entries
            .joinToString("&") { (key, value) -> "$key=$value" }
        val keyBase64 = privateKey
            .replace(Regex("-----(BEGIN|END)[A-Z ]*PRIVATE KEY-----"), "")
            .replace(Regex("\\s"), "")
        require(keyBase64.isNotEmpty()) { "支付宝私钥未配置" }
        val key = KeyFactory.getInstance("RSA")
            .generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(keyBase64)))
        val signature = Signature.getInstance("SHA256withRSA").apply {
            initSign(key)
            update(content.toByteArray(Charsets.UTF_8))
        }
        return Base64.getEncoder().encodeToString(signature.sign())
    }

    /**
     * 从支付宝同步返回的 result（JSON）中取出交易号 trade_no，没有时返回空串
     */
    fun extractTransactionId(resultInfo: String): String {
        if (resultInfo.isBlank()) return ""
        return try {
            val root = JsonParser.parseString(resultInfo).asJsonObject
            val response: JsonObject? = root.getAsJsonObject("alipay_trade_app_pay_response")
            (response ?: root).get("trade_no")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
        } catch (e: Exception) {
            ""
        }
    }
}
