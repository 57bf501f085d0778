/*
 * Gathers the string keys, numeric codes and class references that screens share when they start
 * one another, so that sender and receiver read the same values. Nested objects group them by use:
 * route names, activity class names and Class objects, intent actions, extra keys, request and
 * result codes, and WebView settings. The deep-link scheme and host sit on the outer object
 * itself. Nothing here holds state; every member is a fixed value read wherever it is needed.
 */
package com.evdanex.roadtravel.basiclibrary.navigation.core

import com.evdanex.roadtravel.basiclibrary.navigation.WebViewActivity
import com.evdanex.roadtravel.ui.activities.about.AboutUsActivity
import com.evdanex.roadtravel.ui.activities.aichat.AIChatActivity
import com.evdanex.roadtravel.ui.activities.city.CitySelectionActivity
import com.evdanex.roadtravel.ui.activities.favorite.FavoritePlansActivity
import com.evdanex.roadtravel.ui.activities.feedback.FeedbackActivity
import com.evdanex.roadtravel.ui.activities.login.LoginActivity
import com.evdanex.roadtravel.ui.activities.main.MainActivity
import com.evdanex.roadtravel.ui.activities.plan.PlanDetailsActivity

/**
 * 导航常量管理类
 * 统一管理所有导航相关的常量
 */
object NavigationConstants {

    // ==================== 路由常量 ====================
    object Routes {
        // 主要页面路由
        const val MAIN_HOME = "main_home"
        const val MAIN_PROFILE = "main_profile"
        const val MAIN_SETTINGS = "main_settings"
    }

    // ==================== Activity 类名常量 ====================
    object Activities {
        // 主要Activity类
        const val MAIN = "com.evdanex.roadtravel.ui.activities.main.MainActivity"
        /**
         * Each string spells out a fully qualified class name by hand. Nothing checks it against
         * the real class, so a rename or move must also be copied here and kept in step with
         * ActivityClasses.
         */
        const val LOGIN = "com.evdanex.roadtravel.ui.activities.login.LoginActivity"
        const val AI_CHAT = "com.evdanex.roadtravel.ui.activities.aichat.AIChatActivity"
        const val WEBVIEW = "com.evdanex.roadtravel.basiclibrary.navigation.WebViewActivity"
        const val PLAN_DETAILS = "com.evdanex.roadtravel.ui.activities.plan.PlanDetailsActivity"
        const val FAVORITE_PLANS = "com.evdanex.roadtravel.ui.activities.favorite.FavoritePlansActivity"
        const val CITY_SELECTION = "com.evdanex.roadtravel.ui.activities.city.CitySelectionActivity"
        const val ABOUT_US = "com.evdanex.roadtravel.ui.activities.about.AboutUsActivity"
        const val FEEDBACK = "com.evdanex.roadtravel.ui.activities.feedback.FeedbackActivity"
    }

    // ==================== Activity 类对象 ====================
    object ActivityClasses {
        /**
         * Class objects for the same nine activities as Activities. They are plain val rather than
         * const because a Class reference is not a compile-time constant, and a rename here is
         * caught by the compiler.
         */
        val MAIN = MainActivity::class.java
        val LOGIN = LoginActivity::class.java
        val AI_CHAT = AIChatActivity::class.java
        val WEBVIEW = WebViewActivity::class.java
        val PLAN_DETAILS = PlanDetailsActivity::class.java
        val FAVORITE_PLANS = FavoritePlansActivity::class.java
        val CITY_SELECTION = CitySelectionActivity::class.java
        val ABOUT_US = AboutUsActivity::class.java
        val FEEDBACK = FeedbackActivity::class.java
    }

    // ==================== Intent Action 常量 ====================
    object Actions {
        /**
         * Custom action strings are prefixed with the app's package so they cannot match another
         * app's actions by accident.
         */
        const val ACTION_PAYMENT = "com.evdanex.roadtravel.action.PAYMENT"
        const val ACTION_WEBVIEW = "com.evdanex.roadtravel.action.WEBVIEW"
    }

    // ==================== Intent 参数键常量 ====================
    object Params {
        // 通用参数
        const val URL = "url"
        /**
         * Extras are looked up by exact string, so the code that puts an extra and the code that
         * reads it must use the same constant.
         */
        const val TITLE = "title"
        const val DATA = "data"
        const val FROM = "from"

        // 支付相关参数
        const val ORDER_ID = "order_id"
        const val AMOUNT = "amount"
        const val PAYMENT_TYPE = "payment_type"
        
        // AI对话相关参数
        const val AI_REQID = "ai_reqid"
        /**
         * The stored value keeps camelCase while its neighbours use snake_case. Only the string
         * value, not the constant's name, has to match on both sides.
         */
        const val INPUT_PROMPT = "inputPrompt"
        
        // 路线相关参数
        const val PLAN_ID = "plan_id"

    // 城市选择相关参数
    const val SELECTED_CITY_NAME = "selected_city_name"
    /**
     * Despite the outer indentation, these city keys sit inside Params, whose brace closes after
     * SELECTED_CITY_PROVINCE, so they are referenced as Params.SELECTED_CITY_ID and so on.
     */
    const val SELECTED_CITY_ID = "selected_city_id"
    const val SELECTED_CITY_PINYIN = "selected_city_pinyin"
    const val SELECTED_CITY_LNG = "selected_city_lng"
    const val SELECTED_CITY_LAT = "selected_city_lat"
    const val SELECTED_CITY_PROVINCE = "selected_city_province"
    }

    // ==================== Request Code 常量 ====================
    object RequestCodes {
        // 支付相关
        const val PAYMENT_REQUEST = 1001

        // WebView相关
        const val WEBVIEW_REQUEST = 1002

        // 文件选择相关
        const val FILE_PICKER_REQUEST = 1003

        // 城市选择相关
        const val CITY_SELECTION_REQUEST = 1004
    }

    // ==================== Result Code 常量 ====================
    object ResultCodes {
        // 支付结果
        const val PAYMENT_SUCCESS = 2001
        /**
         * The result codes run from 2001 to 2007 with no repeats and stay clear of
         * Activity.RESULT_OK (-1) and RESULT_CANCELED (0), so each outcome can be told apart by
         * its value alone.
         */
        const val PAYMENT_FAILED = 2002
        const val PAYMENT_CANCELLED = 2003

        // WebView结果
        const val WEBVIEW_FINISHED = 2004
        const val WEBVIEW_ERROR = 2005

        // 城市选择结果
        const val CITY_SELECTED = 2006
        /**
         * This code differs from RESULT_CANCELED, so a check for one will not match the other.
         */
        const val CITY_SELECTION_CANCELLED = 2007
    }

    // ==================== WebView 相关常量 ====================
    object WebView {
        const val DEFAULT_URL = "https://www.baidu.com"
        const val DEFAULT_TITLE = "网页"
        const val ERROR_TITLE = "页面加载失败"
        /**
         * Meant to be appended to a user agent string, and it carries the app name and version.
         */
        const val USER_AGENT_SUFFIX = "RoadTravel/1.0"
        /**
         * An object registered through addJavascriptInterface under this name is reached by page
         * scripts as window.RoadTravelBridge.
         */
        const val JAVASCRIPT_INTERFACE_NAME = "RoadTravelBridge"
    }

    // ==================== 深度链接相关常量 ====================
    const val DEEP_LINK_SCHEME = "roadtravel"
    const val DEEP_LINK_HOST = "app"
}
