/*
 * Renders chat text written in a small Markdown subset as Compose UI. parseMarkdownContent splits
 * the text into line-based blocks: blank lines, fenced code, headers, list items and paragraphs.
 * Paragraph and list text passes through parseInlineMarkdown, which builds bold, italic and
 * inline-code spans. ChatMarkdownText then draws each block with its own composable. When a cursor
 * is requested, applyAnimationToCursor recolours a cursor glyph already in the last block, and
 * ChatMarkdownTextWithCursor feeds it a looping alpha. The glyph and colour come from CursorConfig
 * through getCursorChar and getCursorColor.
 */
package com.evdanex.roadtravel.ui.activities.aichat.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evdanex.roadtravel.ui.activities.aichat.config.CursorConfig

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * 聊天消息的Markdown渲染器
 * 专门为AI聊天消息优化的Markdown渲染组件
 *
 * @param text Markdown文本内容
 * @param textColor 文本颜色
 * @param modifier 修饰符
 * @param showCodeBlocks 是否显示代码块（可选，默认true）
 * @param compact 是否使用紧凑模式（较小字号和行高）
 * @param showCursor 是否显示打字光标
 * @param cursorAlpha 光标透明度
 */
@Composable
fun ChatMarkdownText(
    text: String,
    textColor: Color,
    modifier: Modifier = Modifier,
    showCodeBlocks: Boolean = true,
    compact: Boolean = false,
    showCursor: Boolean = false,
    cursorAlpha: Float = 1f,
    fontSize: androidx.compose.ui.unit.TextUnit? = null
) {
    // The text is parsed afresh on every recomposition, with nothing remembered between calls, so
    // each alpha change from the cursor animation re-parses the whole message.
    val blocks = parseMarkdownContent(text, textColor, showCodeBlocks)

    Column(modifier = modifier) {
        blocks.forEachIndexed { index, block ->
            val isLastBlock = index == blocks.size - 1
            // Only the final block can carry the cursor. If the text ends with a newline, split
            // yields a trailing empty line and the last block is EmptyLine, so no glyph gets
            // restyled. Headers and code blocks never get cursor styling.
            val shouldShowCursor = showCursor && isLastBlock

            when (block) {
                is MarkdownBlock.Paragraph -> {
                    // An explicit fontSize overrides compact. Without one, compact picks 12.sp and
                    // normal picks 16.sp.
                    val finalFontSize = fontSize ?: if (compact) 12.sp else 16.sp
                    // With an explicit size the line height is 1.4 times it, so the 14.sp default
                    // of ChatMarkdownTextWithCursor gives 19.6.sp.
                    val finalLineHeight = fontSize?.times(1.4f) ?: if (compact) 16.sp else 20.sp

                    val displayContent = if (shouldShowCursor) {
                        applyAnimationToCursor(block.content, getCursorColor(textColor), cursorAlpha)
                    } else {
                        block.content
                    }

                    // The TextStyle colour is only the base; the per-character spans from
                    // parseInlineMarkdown set their own colours on top of it.
                    Text(
                        text = displayContent,
                        style = TextStyle(
                            color = textColor,
                            fontSize = finalFontSize,
                            lineHeight = finalLineHeight
                        ),
                        modifier = Modifier.padding(vertical = 0.dp)
                    )
                }

                is MarkdownBlock.Header -> {
                    // Header sizes depend only on the number of leading '#' characters and ignore
                    // fontSize and compact. Level 4 and deeper all share 16.sp with a 22.sp line
                    // height.
                    Text(
                        text = block.content,
                        style = TextStyle(
                            color = textColor,
                            fontSize = when (block.level) {
                                1 -> 22.sp
                                2 -> 20.sp
                                3 -> 18.sp
                                else -> 16.sp
                            },
                            fontWeight = FontWeight.Bold,
                            lineHeight = when (block.level) {
                                1 -> 30.sp
                                2 -> 28.sp
                                3 -> 24.sp
                                else -> 22.sp
                            }
                        ),
                        modifier = Modifier.padding(vertical = 4.dp)
                    )
                }

                is MarkdownBlock.CodeBlock -> {
                    if (showCodeBlocks) {
                        CodeBlockComponent(
                            code = block.content,
                            language = block.language,
                            modifier = Modifier.padding(vertical = 4.dp)
                        )
                    }
                }

                is MarkdownBlock.ListItem -> {
                    val displayContent = if (shouldShowCursor) {
                        applyAnimationToCursor(block.content, getCursorColor(textColor), cursorAlpha)
                    } else {
                        block.content
                    }

                    // List items use a fixed 14.sp size whatever fontSize or compact says.
                    ListItemComponent(
                        content = displayContent,
                        textColor = textColor,
                        modifier = Modifier.padding(vertical = 1.dp)
                    )
                }

                is MarkdownBlock.EmptyLine -> {
                    // Every blank source line adds its own 16.dp gap, so "a\n\n\nb" puts 32.dp
                    // between the two paragraphs.
                    Spacer(modifier = Modifier.height(16.dp))
                }
            }
        }
    }
}

/**
 * 支持打字光标动效的Markdown文本组件
 */
@Composable
fun ChatMarkdownTextWithCursor(
    text: String,
    textColor: Color,
    showCursor: Boolean,
    modifier: Modifier = Modifier,
    showCodeBlocks: Boolean = true,
    fontSize: androidx.compose.ui.unit.TextUnit = 14.sp
) {
    // 光标闪烁动画
    val infiniteTransition = rememberInfiniteTransition(label = "cursor")
    // Alpha moves linearly from the first to the second value of CursorConfig.alphaRange over
    // animationDuration milliseconds, then reverses, so one full blink takes twice that duration.
    val cursorAlpha by infiniteTransition.animateFloat(
        initialValue = CursorConfig.alphaRange.first,
        targetValue = CursorConfig.alphaRange.second,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = CursorConfig.animationDuration,
                easing = LinearEasing
            ),
            repeatMode = RepeatMode.Reverse
        ),
        label = "cursor_alpha"
    )

    // compact is forced off here, but it has no effect anyway because fontSize is always non-null.
    ChatMarkdownText(
        text = text,
        textColor = textColor,
        modifier = modifier,
        showCodeBlocks = showCodeBlocks,
        compact = false,
        showCursor = showCursor,
        cursorAlpha = cursorAlpha,
        fontSize = fontSize
    )
}

/**
 * 代码块组件
 */
@Composable
fun CodeBlockComponent(
    modifier: Modifier = Modifier,
    code: String,
    language: String = ""
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(
                color = Color(0xFFF5F5F5),
                shape = RoundedCornerShape(6.dp)
            )
            .padding(12.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column {
            // The label appears only when the opening fence had text after the backticks, such as
            // "```kotlin".
            if (language.isNotEmpty()) {
                Text(
                    text = language,
                    style = TextStyle(
                        color = Color(0xFF666666),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium
                    ),
                    modifier = Modifier.padding(bottom = 4.dp)
                )
            }
            // trim() strips whitespace only at the ends of the whole block, so in "  a\n  b" the
            // first line loses its indent and the second keeps it.
            Text(
                text = code.trim(),
                style = TextStyle(
                    color = Color(0xFF333333),
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 18.sp
                )
            )
        }
    }
}

/**
 * 列表项组件
 */
@Composable
fun ListItemComponent(
    content: AnnotatedString,
    textColor: Color,
    modifier: Modifier = Modifier
) {
    Row(modifier = modifier) {
        Text(
            text = "• ",
            style = TextStyle(
                color = textColor,
                fontSize = 14.sp
            )
        )
        // Adds a 4.dp gap after the bullet, which already ends in a space.
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = content,
            style = TextStyle(
                color = textColor,
                fontSize = 14.sp,
                lineHeight = 20.sp
            )
        )
    }
}

/**
 * 解析Markdown内容，将其拆分为不同的块
 */
fun parseMarkdownContent(text: String, textColor: Color, showCodeBlocks: Boolean = true): List<MarkdownBlock> {
    val blocks = mutableListOf<MarkdownBlock>()
    // Each line is classified on its own; consecutive text lines are never merged into one
    // paragraph.
    val lines = text.split("\n")
    var i = 0

    while (i < lines.size) {
        val line = lines[i]

        when {
            // 空行
            line.isBlank() -> {
                blocks.add(MarkdownBlock.EmptyLine)
            }

            // 代码块开始
            line.startsWith("```") -> {
                // The text after the opening fence becomes the language, so "```kotlin " yields
                // "kotlin".
                val language = line.removePrefix("```").trim()
                val codeContent = mutableListOf<String>()
                i++
                while (i < lines.size && !lines[i].startsWith("```")) {
                    codeContent.add(lines[i])
                    i++
                }
                // Steps over the closing fence only when one was found.
                if (i < lines.size) i++ // 跳过结束的 ```

                if (showCodeBlocks) {
                    blocks.add(
                        MarkdownBlock.CodeBlock(
                            content = codeContent.joinToString("\n"),
                            language = language
                        )
                    )
                }
                // i already points past the fence, so the shared increment at the loop end must be
                // skipped.
                continue
            }

            // 标题
            line.startsWith("#") -> {
                // Counts the leading '#' characters. No space is required after them, so "#tag"
                // becomes a level-1 header "tag". Header text is kept as plain text, without
                // inline formatting.
                val level = line.takeWhile { it == '#' }.length
                val headerText = line.removePrefix("#".repeat(level)).trim()
                blocks.add(MarkdownBlock.Header(headerText, level))
            }

            // 列表项
            line.trimStart().startsWith("- ") || line.trimStart().startsWith("* ") -> {
                // Indentation is dropped, so nested lists render flat. Both markers may be
                // removed, so "- * x" becomes "x".
                val content = line.trimStart().removePrefix("- ").removePrefix("* ")
                val formattedContent = parseInlineMarkdown(content, textColor)
                blocks.add(MarkdownBlock.ListItem(formattedContent))
            }

            // 普通段落
            else -> {
                // Any other line, including numbered items, becomes its own paragraph.
                val formattedContent = parseInlineMarkdown(line, textColor)
                blocks.add(MarkdownBlock.Paragraph(formattedContent))
            }
        }

        i++
    }

    return blocks
}

/**
 * 内联Markdown格式化
 */
fun parseInlineMarkdown(text: String, textColor: Color): AnnotatedString = buildAnnotatedString {
    var remainingText = text
    var currentIndex = 0

    // Order matters because only the first pattern matching at the current position is used. Bold
    // must come before italic: on "**x**" the italic pattern would match "**x*" with inner text
    // "*x".
    val patterns = listOf(
        // 粗体 **text**
        Regex("\\*\\*(.*?)\\*\\*", RegexOption.DOT_MATCHES_ALL) to { match: String ->
            pushStyle(SpanStyle(fontWeight = FontWeight.Bold, color = textColor))
            // The inner text is appended as is, so markers inside it are not parsed again.
            append(match)
            pop()
        },

        // 斜体 *text*
        Regex("\\*(.+?)\\*", RegexOption.DOT_MATCHES_ALL) to { match: String ->
            pushStyle(SpanStyle(fontStyle = FontStyle.Italic, color = textColor))
            append(match)
            pop()
        },

        // 内联代码 `code`
        Regex("`(.*?)`", RegexOption.DOT_MATCHES_ALL) to { match: String ->
            pushStyle(
                SpanStyle(
                    fontFamily = FontFamily.Monospace,
                    background = Color(0xFFF0F0F0),
                    color = Color(0xFF333333)
                )
            )
            append(match)
            pop()
        }
    )

    while (currentIndex < remainingText.length) {
        var matched = false

        for ((pattern, formatter) in patterns) {
            // find may locate a match further along, but only one starting exactly at currentIndex
            // is accepted. For "a **b** c", 'a' and the space are appended plain, then the bold
            // run covering indexes 2 to 6 is consumed and scanning resumes at 7.
            val matchResult = pattern.find(remainingText, currentIndex)

            if (matchResult != null && matchResult.range.first == currentIndex) {
                // Group 1 is the text between the markers. Bold and inline code accept empty
                // content, so "``" gives an empty code span, while italic needs at least one
                // character.
                formatter(matchResult.groupValues[1])
                currentIndex = matchResult.range.last + 1
                matched = true
                break
            }
        }

        // Markers with no closing partner, such as "**a", fall through here and appear literally.
        if (!matched) {
            // 普通字符
            pushStyle(SpanStyle(color = textColor))
            // Every plain character gets its own span in textColor, so long plain text yields one
            // span per character.
            append(remainingText[currentIndex])
            pop()
            currentIndex++
        }
    }
}

/**
 * 应用动画效果到光标
 */
fun applyAnimationToCursor(
    text: AnnotatedString,
    cursorColor: Color,
    cursorAlpha: Float
): AnnotatedString = buildAnnotatedString {
    val originalText = text.text
    val cursorChar = getCursorChar()
    // The glyph is not added here; it must already be in the text. The last occurrence is treated
    // as the cursor.
    val cursorIndex = originalText.lastIndexOf(cursorChar)

    // If the glyph is absent, the text is returned with its spans unchanged.
    if (cursorIndex == -1) {
        append(text)
        return@buildAnnotatedString
    }

    // 添加光标前的内容
    append(text.subSequence(0, cursorIndex))

    // 添加动画光标
    pushStyle(
        SpanStyle(
            color = cursorColor.copy(alpha = cursorAlpha)
        )
    )
    // The glyph is appended as a raw string under only the cursor style, replacing whatever inline
    // span it had. Text before and after keeps its spans through subSequence.
    append(cursorChar)
    pop()

    // 添加光标后的内容
    if (cursorIndex + cursorChar.length < originalText.length) {
        // Nothing follows when the cursor is the final character. For "Hi▌", cursorIndex is 2, and
        // 2 + 1 equals the length 3.
        append(text.subSequence(cursorIndex + cursorChar.length, originalText.length))
    }
}

/**
 * 获取光标字符
 */
fun getCursorChar(): String = when (CursorConfig.currentStyle) {
    // Each CursorConfig style maps to one glyph. applyAnimationToCursor searches for this same
    // glyph, so text must be written with the style that is current when it renders.
    CursorConfig.CursorStyle.THIN -> "|"
    CursorConfig.CursorStyle.MEDIUM -> "▌"
    CursorConfig.CursorStyle.THICK -> "▋"
    CursorConfig.CursorStyle.BLOCK -> "█"
    CursorConfig.CursorStyle.UNDERSCORE -> "_"
    CursorConfig.CursorStyle.DOT -> "●"
}

/**
 * 获取光标颜色
 */
fun getCursorColor(textColor: Color): Color {
    // A null customColor means the cursor simply takes the message text colour.
    return CursorConfig.customColor ?: textColor
}
