package com.evdanex.roadtravel.ui.activities.aichat.components

import androidx.compose.ui.text.AnnotatedString

/**
 * Markdown 块，由 parseMarkdownContent 按行解析得到，ChatMarkdownText 逐块渲染
 */
sealed class MarkdownBlock {
    // 普通段落（已处理粗体、斜体、内联代码）
    data class Paragraph(val content: AnnotatedString) : MarkdownBlock()

    // 标题，level 为 # 的个数
    data class Header(val content: String, val level: Int) : MarkdownBlock()

    // 代码块
    data class CodeBlock(val content: String, val language: String = "") : MarkdownBlock()

    // 列表项（- 或 * 开头）
    data class ListItem(val content: AnnotatedString) : MarkdownBlock()

    // 空行
    data object EmptyLine : MarkdownBlock()
}
