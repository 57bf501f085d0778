package com.evdanex.roadtravel.ui.components.titlebar

/**
 * 标题对齐方式
 */
enum class TitleAlignment {
    /**
     * TitleBarExamples uses CENTER in its first example, LEFT in its second.
     */
    CENTER,     // 居中对齐
    LEFT        // 左对齐
}
