/*
 * Groups payment constants into nested objects by topic: timeouts, result codes, provider
 * endpoints, SDK version strings, signature and charset names, and request parameter keys. Every
 * value is a const val, so it is inlined at compile time wherever it is used. The generic
 * ResultCode values are words such as SUCCESS, while the provider codes under ResultCode.Alipay,
 * WeChat and UnionPay are numeric strings and must be compared as text; WeChat success is the
 * string 0, not the number. Names such as SUCCESS, CANCEL, SIGN and TIMESTAMP repeat across nested
 * objects, so callers need the qualified path to get the intended value. In Environment, the
 * Alipay and WeChat entries are full URLs, but the UnionPay entries are two-character codes.
 */
package com.evdanex.roadtravel.basiclibrary.payment.config

/**
 * 支付相关常量
 */
object PaymentConstants {
    
    // 超时时间常量
    object Timeout {
        /** 默认超时时间 (30秒) */
        const val DEFAULT_TIMEOUT_MS = 30000L
        
        /** 网络请求超时时间 (15秒) */
        const val NETWORK_TIMEOUT_MS = 15000L
        
        /** SDK调用超时时间 (60秒) */
        const val SDK_TIMEOUT_MS = 60000L
    }
    
    // 结果码常量
    object ResultCode {
        /** 支付成功 */
        const val SUCCESS = "SUCCESS"
        
        /** 用户取消 */
        const val CANCEL = "CANCEL"
        
        /** 支付失败 */
        const val FAILED = "FAILED"
        
        /** 网络错误 */
        const val NETWORK_ERROR = "NETWORK_ERROR"
        
        /** 超时 */
        const val TIMEOUT = "TIMEOUT"
        
        /** 未知错误 */
        const val UNKNOWN = "UNKNOWN"
        
        // 支付宝特定结果码
        object Alipay {
            /** 支付成功 */
            const val SUCCESS = "9000"
            
            /** 支付结果确认中 */
            const val PROCESSING = "8000"
            
            /** 用户取消 */
            const val CANCEL = "6001"
            
            /** 网络错误 */
            const val NETWORK_ERROR = "6002"
            
            /** 结果未知 */
            const val UNKNOWN = "6004"
        }
        
        // 微信支付特定结果码
        object WeChat {
            /** 支付成功 */
            const val SUCCESS = "0"
            
            /** 用户取消 */
            const val CANCEL = "-2"
            
            /** 错误 */
            const val ERROR = "-1"
        }
        
        // 云闪付特定结果码
        object UnionPay {
            /** 支付成功 */
            const val SUCCESS = "00"
            
            /** 用户取消 */
            const val CANCEL = "01"
            
            /** 支付失败 */
            const val FAILED = "02"
            
            /** 处理中 */
            const val PROCESSING = "03"
        }
    }
    
    // 环境常量
    object Environment {
        /** 支付宝沙箱环境 */
        const val ALIPAY_SANDBOX = "https://openapi.alipaydev.com/gateway.do"
        
        /** 支付宝正式环境 */
        const val ALIPAY_PRODUCTION = "https://openapi.alipay.com/gateway.do"
        
        /** 微信支付沙箱环境 */
        const val WECHAT_SANDBOX = "https://api.mch.weixin.qq.com/sandboxnew/"
        
        /** 微信支付正式环境 */
        const val WECHAT_PRODUCTION = "https://api.mch.weixin.qq.com/"
        
        /** 云闪付测试环境 */
        const val UNIONPAY_SANDBOX = "01"
        
        /** 云闪付生产环境 */
        const val UNIONPAY_PRODUCTION = "00"
    }
    
    // SDK版本常量
    object SdkVersion {
        /** 支付宝SDK版本 */
        const val ALIPAY_SDK = "15.8.18"
        
        /** 微信支付SDK版本 */
        const val WECHAT_SDK = "6.8.26"
        
        /** 云闪付SDK版本 */
        const val UNIONPAY_SDK = "3.5.12"
    }
    
    // 安全相关常量
    object Security {
        /** 签名类型 - RSA */
        const val SIGN_TYPE_RSA = "RSA"
        
        /** 签名类型 - RSA2 */
        const val SIGN_TYPE_RSA2 = "RSA2"
        
        /** 签名类型 - MD5 */
        const val SIGN_TYPE_MD5 = "MD5"
        
        /** 字符编码 */
        const val CHARSET_UTF8 = "UTF-8"
    }
    
    // 参数键常量
    object ParamKey {
        /** 订单ID */
        const val ORDER_ID = "order_id"
        
        /** 订单标题 */
        const val TITLE = "title"
        
        /** 订单描述 */
        const val DESCRIPTION = "description"
        
        /** 支付金额 */
        const val AMOUNT = "amount"
        
        /** 通知URL */
        const val NOTIFY_URL = "notify_url"
        
        /** 返回URL */
        const val RETURN_URL = "return_url"
        
        /** 签名 */
        const val SIGN = "sign"
        
        /** 时间戳 */
        const val TIMESTAMP = "timestamp"
        
        // 支付宝特定参数
        object Alipay {
            /**
             * Alipay keys are snake_case and this object defines no SIGN or TIMESTAMP of its own,
             * so for those fields only the outer ParamKey.SIGN and ParamKey.TIMESTAMP, with the
             * values sign and timestamp, are available.
             */
            const val APP_ID = "app_id"
            const val METHOD = "method"
            const val CHARSET = "charset"
            const val SIGN_TYPE = "sign_type"
            const val VERSION = "version"
            const val BIZ_CONTENT = "biz_content"
        }
        
        // 微信支付特定参数
        object WeChat {
            /**
             * WeChat keys are lower-case words run together without underscores, unlike the
             * snake_case keys above, so appid and app_id are different keys.
             */
            const val APP_ID = "appid"
            const val PARTNER_ID = "partnerid"
            const val PREPAY_ID = "prepayid"
            const val NONCE_STR = "noncestr"
            /**
             * TIMESTAMP and SIGN here repeat the outer ParamKey values exactly, so either path
             * gives the same text.
             */
            const val TIMESTAMP = "timestamp"
            const val PACKAGE = "package"
            const val SIGN = "sign"
        }
        
        // 云闪付特定参数
        object UnionPay {
            /**
             * UnionPay defines only the two keys tn and mode; unlike the other provider objects it
             * has no app ID or signature key here.
             */
            const val TN = "tn"
            const val MODE = "mode"
        }
    }
}
