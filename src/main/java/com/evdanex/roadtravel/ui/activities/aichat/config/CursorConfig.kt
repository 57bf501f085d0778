/*
 * Holds app-wide mutable settings for the cursor shown while a chat answer streams in: a style, an
 * optional color, an alpha range and a blink period. Each preset in Presets sets all four fields
 * together, so a later preset call replaces every value set before it.
 */
package com.evdanex.roadtravel.ui.activities.aichat.config

import androidx.compose.ui.graphics.Color

/**
 * 光标配置对象（单例模式）
 * 用于配置AI聊天回答动态过程中加载符号的样式
 */
object CursorConfig {
    
    /**
     * 光标样式枚举
     */
    enum class CursorStyle {
        THIN,      // 细竖线
        MEDIUM,    // 中等竖线
        THICK,     // 粗竖线 - 默认
        BLOCK,     // 方块光标
        UNDERSCORE, // 下划线光标
        DOT        // 点状光标
    }
    
    /**
     * 当前光标样式配置
     * 默认使用THICK样式
     */
    var currentStyle: CursorStyle = CursorStyle.THICK
    
    /**
     * 自定义颜色（可为null）
     */
    var customColor: Color? = null
    
    /**
     * 动画透明度范围（alphaMin, alphaMax）
     * 默认值：(0.2f, 1.0f)
     */
    var alphaRange: Pair<Float, Float> = Pair(0.2f, 1.0f)
    
    /**
     * 动画周期（毫秒）
     * 默认值：800
     */
    var animationDuration: Int = 800
    
    /**
     * 预设配置方法
     */
    object Presets {
        /**
         * 默认配置
         */
        fun default() {
            // Restores the same values as the field initializers, so calling default() undoes any
            // earlier preset.
            currentStyle = CursorStyle.THICK
            customColor = null
            alphaRange = Pair(0.2f, 1.0f)
            animationDuration = 800
        }
        
        /**
         * 快速闪烁配置
         */
        fun fastBlink() {
            currentStyle = CursorStyle.DOT
            // Only this preset sets a non-null color; every other preset resets it to null.
            customColor = Color(0xFF1890FF) // 蓝色
            alphaRange = Pair(0.3f, 1.0f)
            animationDuration = 500
        }
        
        /**
         * 慢速闪烁配置
         */
        fun slowBlink() {
            currentStyle = CursorStyle.BLOCK
            customColor = null
            // Unlike the other presets, the upper alpha bound stays below 1.0, so the cursor never
            // reaches full opacity.
            alphaRange = Pair(0.1f, 0.8f)
            animationDuration = 1200
        }
        
        /**
         * 极简细线配置
         */
        fun thinLine() {
            // Matches default() in every field except the style.
            currentStyle = CursorStyle.THIN
            customColor = null
            alphaRange = Pair(0.2f, 1.0f)
            animationDuration = 800
        }
    }
}
