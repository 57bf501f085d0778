/*
 * Draws a configurable app title bar in Jetpack Compose. The public TitleBar wraps everything in a
 * Surface that sets the background and content color, then passes its settings to one of two
 * private layouts chosen by the alignment. The centered layout stacks the left icon, title group
 * and right buttons in a Box, while the left-aligned layout puts them in a Row where the title
 * area takes the leftover width. Both layouts draw every icon through IconRenderer, which accepts
 * either a vector or a drawable resource id and can add a colored background. Title-side icons
 * send taps to their own handler first, then to the title's handler, and otherwise stay inert.
 */
package com.evdanex.roadtravel.ui.components.titlebar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evdanex.roadtravel.ui.theme.RoadTravelTheme

/**
 * 增强版标题栏组件 - 支持更细粒度的图标控制
 *
 * @param title 标题文本
 * @param alignment 标题对齐方式，默认为居中对齐
 * @param leftIcon 左侧图标 Vector 资源，与 leftIconRes 二选一
 * @param leftIconRes 左侧图标（Drawable 资源 ID），与 leftIcon 二选一
 * @param rightIconButtons 右侧图标按钮列表，可自定义多个可点击图标
 * @param titleLeftIcon 标题左侧图标 Vector 资源，与 titleLeftIconRes 二选一
 * @param titleRightIcon 标题右侧图标 Vector 资源，与 titleRightIconRes 二选一（仅居中对齐时显示）
 * @param titleLeftIconRes 标题左侧图标（Drawable 资源 ID），与 titleLeftIcon 二选一
 * @param titleRightIconRes 标题右侧图标（Drawable 资源 ID），与 titleRightIcon 二选一（仅居中对齐时显示）
 * @param onLeftIconClick 左侧图标点击事件
 * @param onTitleLeftIconClick 标题左侧图标点击事件
 * @param onTitleRightIconClick 标题右侧图标点击事件（仅居中对齐时生效）
 * @param onTitleClick 标题点击事件
 * @param containerColor 标题栏背景色
 * @param contentColor 内容（文字/图标）颜色
 * @param titleIconTint 标题两侧图标颜色，未指定时使用 contentColor
 * @param titleIconSpacing 标题与两侧图标之间的间距
 * @param leftIconSize 左侧图标尺寸配置
 * @param titleLeftIconSize 标题左侧图标尺寸配置
 * @param titleRightIconSize 标题右侧图标尺寸配置
 * @param padding 右侧图标按钮之间的间距
 * @param leftBackground 左侧图标背景配置
 * @param titleLeftBackground 标题左侧图标背景配置
 * @param titleRightBackground 标题右侧图标背景配置
 * @param statusBarInset 是否为状态栏预留内边距
 * @param modifier 外部修饰符
 */
@Composable
fun TitleBar(
    title: String,
    alignment: TitleAlignment = TitleAlignment.CENTER,
    /** 左侧图标配置 */
    leftIcon: ImageVector? = null,
    leftIconRes: Int? = null,
    rightIconButtons: List<RightIconButton> = emptyList(),
    titleLeftIcon: ImageVector? = null,
    titleRightIcon: ImageVector? = null,
    titleLeftIconRes: Int? = null,
    titleRightIconRes: Int? = null,
    onLeftIconClick: (() -> Unit)? = null,
    onTitleLeftIconClick: (() -> Unit)? = null,
    onTitleRightIconClick: (() -> Unit)? = null,
    onTitleClick: (() -> Unit)? = null,
    containerColor: Color = MaterialTheme.colorScheme.surface,
    contentColor: Color = MaterialTheme.colorScheme.onSurface,
    titleIconTint: Color? = null,
    titleIconSpacing: Dp = 4.dp,
    leftIconSize: IconSize = IconSize(24.dp),
    titleLeftIconSize: IconSize = IconSize(20.dp),
    titleRightIconSize: IconSize = IconSize(20.dp),
    padding: Dp = 2.dp,
    leftBackground: IconBackground = IconBackground(),
    titleLeftBackground: IconBackground = IconBackground(),
    titleRightBackground: IconBackground = IconBackground(),
    statusBarInset: Boolean = true,
    modifier: Modifier = Modifier
) {
    // Surface gives the whole bar containerColor and provides contentColor to its children. The
    // caller's modifier comes first, then full width. The status bar inset is added only when
    // statusBarInset is true, which pushes the 48 dp content below the system status bar.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .then(if (statusBarInset) Modifier.statusBarsPadding() else Modifier),
        color = containerColor,
        contentColor = contentColor
    ) {
        // 根据对齐方式渲染不同布局
        when (alignment) {
            // Only the centered layout receives the title-right icon, its resource, size,
            // background and click handler.
            TitleAlignment.CENTER -> CenterAlignedTitleBar(
                title = title,
                leftIcon = leftIcon, rightIconButtons = rightIconButtons,
                titleLeftIcon = titleLeftIcon, titleRightIcon = titleRightIcon,
                leftIconRes = leftIconRes, titleLeftIconRes = titleLeftIconRes,
                titleRightIconRes = titleRightIconRes,
                onLeftIconClick = onLeftIconClick, onTitleLeftIconClick = onTitleLeftIconClick,
                onTitleRightIconClick = onTitleRightIconClick, onTitleClick = onTitleClick,
                contentColor = contentColor,
                titleIconTint = titleIconTint,
                titleIconSpacing = titleIconSpacing,
                leftIconSize = leftIconSize, titleLeftIconSize = titleLeftIconSize,
                titleRightIconSize = titleRightIconSize,
                padding = padding,
                leftBackground = leftBackground, titleLeftBackground = titleLeftBackground,
                titleRightBackground = titleRightBackground
            )

            // titleRightIcon, titleRightIconRes, onTitleRightIconClick, titleRightIconSize and
            // titleRightBackground are not passed on here, so setting them has no visible effect
            // with LEFT alignment.
            TitleAlignment.LEFT -> LeftAlignedTitleBar(
                title = title,
                leftIcon = leftIcon,
                rightIconButtons = rightIconButtons,
                titleLeftIcon = titleLeftIcon,
                leftIconRes = leftIconRes,
                titleLeftIconRes = titleLeftIconRes,
                onLeftIconClick = onLeftIconClick, onTitleLeftIconClick = onTitleLeftIconClick,
                onTitleClick = onTitleClick,
                contentColor = contentColor,
                titleIconTint = titleIconTint,
                titleIconSpacing = titleIconSpacing,
                leftIconSize = leftIconSize, titleLeftIconSize = titleLeftIconSize,
                padding = padding,
                leftBackground = leftBackground, titleLeftBackground = titleLeftBackground
            )
        }
    }
}

/**
 * 图标渲染组件 - 统一支持Vector和Drawable资源
 */
@Composable
private fun IconRenderer(
    vector: ImageVector?,
    resId: Int?,
    contentDescription: String?,
    tint: Color,
    size: IconSize? = null,
    background: IconBackground = IconBackground(),
    modifier: Modifier = Modifier
) {
    // 尺寸修饰符，未指定尺寸时不限制
    val sizeModifier = if (size != null) Modifier.size(size.width, size.height) else Modifier

    // 构建基础修饰符（背景、形状、内边距，最后叠加尺寸）
    val baseModifier = background.backgroundColor?.let { bgColor ->
        val shape = background.cornerRadius?.let { radius ->
            RoundedCornerShape(radius)
        } ?: CircleShape

        // When a background color is set, the order matters: the background is painted first in
        // the chosen shape, padding is applied inside it, and the size comes last. The painted
        // area is therefore the icon size plus twice the padding; for example, a 24 dp icon with 4
        // dp padding yields a 32 dp backed shape. With no corner radius the shape is a circle.
        // Without a background color, padding and shape are ignored and only the size applies; a
        // null size adds no constraint at all.
        modifier
            .background(bgColor, shape)
            .padding(background.padding)
            .then(sizeModifier)
    } ?: modifier.then(sizeModifier)

    // 根据资源类型渲染图标
    when {
        // A vector takes precedence: if both vector and resId are given, the resource id is
        // ignored. The tint recolors the icon regardless of its own colors.
        vector != null -> {
            Icon(
                imageVector = vector,
                contentDescription = contentDescription,
                modifier = baseModifier,
                tint = tint
            )
        }

        // The drawable is loaded with painterResource and tinted the same way. If neither source
        // is given, the branch below draws nothing, which leaves any surrounding IconButton empty.
        resId != null -> {
            Icon(
                painter = painterResource(id = resId),
                contentDescription = contentDescription,
                modifier = baseModifier,
                tint = tint
            )
        }
        // 无图标资源时不渲染
        else -> {}
    }
}

/**
 * 居中标题布局实现
 */
@Composable
private fun CenterAlignedTitleBar(
    title: String,
    leftIcon: ImageVector?,
    rightIconButtons: List<RightIconButton>,
    titleLeftIcon: ImageVector?,
    titleRightIcon: ImageVector?,
    leftIconRes: Int?,
    titleLeftIconRes: Int?,
    titleRightIconRes: Int?,
    onLeftIconClick: (() -> Unit)?,
    onTitleLeftIconClick: (() -> Unit)?,
    onTitleRightIconClick: (() -> Unit)?,
    onTitleClick: (() -> Unit)?,
    contentColor: Color,
    titleIconTint: Color?,
    titleIconSpacing: Dp,
    leftIconSize: IconSize,
    titleLeftIconSize: IconSize,
    titleRightIconSize: IconSize,
    padding: Dp,
    leftBackground: IconBackground,
    titleLeftBackground: IconBackground,
    titleRightBackground: IconBackground
) {
    // Box lets each child align itself independently: the left icon to the start, the title group
    // to the exact center and the right buttons to the end. Because the title is centered on the
    // full bar, it stays centered whatever sits at the edges, whereas in a Row the widths of the
    // side items would shift it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .padding(horizontal = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        // 左侧图标（支持Vector或Drawable）
        if (leftIcon != null || leftIconRes != null) {
            // The button appears whenever an icon source exists, even with no onLeftIconClick; in
            // that case a tap reaches the null-checked invoke and does nothing. The button is the
            // icon size plus 8 dp on each axis, so a 24 by 24 dp icon gets a 32 by 32 dp button.
            IconButton(
                onClick = { onLeftIconClick?.invoke() },
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(
                        leftIconSize.width + 8.dp,
                        leftIconSize.height + 8.dp
                    )
            ) {
                // The left icon always uses contentColor; titleIconTint applies only to the icons
                // beside the title.
                IconRenderer(
                    vector = leftIcon,
                    resId = leftIconRes,
                    contentDescription = "Left Icon",
                    tint = contentColor,
                    size = leftIconSize,
                    background = leftBackground
                )
            }
        }

        // 中间标题（含标题两侧图标）
        Row(
            modifier = Modifier
                .align(Alignment.Center)
                .wrapContentWidth()
                .widthIn(max = 280.dp)
                .then(
                    if (onTitleClick != null) {
                        // A tap anywhere in the title group, including gaps and spacers, fires
                        // onTitleClick. A null indication with a remembered interaction source
                        // suppresses the press effect. The group is capped at 280 dp wide, which
                        // limits how far the title can extend before it ellipsizes.
                        Modifier.clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) { onTitleClick() }
                    } else {
                        Modifier
                    }
                ),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 标题左侧图标
            if (titleLeftIcon != null || titleLeftIconRes != null) {
                // Taps on a title-side icon follow this order: the icon's own handler first, then
                // the title handler, otherwise no click at all.
                if (onTitleLeftIconClick != null) {
                    // A single-argument size makes this button square, at the icon width plus 4 dp
                    // on both axes. A 20 dp wide icon therefore gets a 24 by 24 dp button.
                    IconButton(
                        onClick = onTitleLeftIconClick,
                        modifier = Modifier.size(titleLeftIconSize.width + 4.dp)
                    ) {
                        IconRenderer(
                            vector = titleLeftIcon,
                            resId = titleLeftIconRes,
                            contentDescription = "Title Left Icon",
                            tint = titleIconTint ?: contentColor,
                            size = titleLeftIconSize,
                            background = titleLeftBackground
                        )
                    }
                } else if (onTitleClick != null) {
                    // With no handler of its own, the icon forwards taps to onTitleClick through a
                    // plain clickable, which keeps the default press indication.
                    IconRenderer(
                        vector = titleLeftIcon,
                        resId = titleLeftIconRes,
                        contentDescription = "Title Left Icon",
                        tint = titleIconTint ?: contentColor,
                        size = titleLeftIconSize,
                        background = titleLeftBackground,
                        modifier = Modifier.clickable { onTitleClick() }
                    )
                } else {
                    // This branch runs only when both onTitleLeftIconClick and onTitleClick are
                    // null, so the icon is drawn with no click behavior.
                    IconRenderer(
                        vector = titleLeftIcon,
                        resId = titleLeftIconRes,
                        contentDescription = "Title Left Icon",
                        tint = titleIconTint ?: contentColor,
                        size = titleLeftIconSize,
                        background = titleLeftBackground
                    )
                }
                // The spacer follows the left icon only when one exists, so a bare title gets no
                // leading gap.
                Spacer(Modifier.width(titleIconSpacing))
            }

            // The text also carries the onTitleClick handler, so the text handles taps on itself
            // and the Row handles taps on the rest of the group. The title stays on one line and
            // is cut with an ellipsis when it is wider than the space left in the capped group.
            Text(
                text = title,
                modifier = Modifier
                    .wrapContentWidth()
                    .then(
                        if (onTitleClick != null) {
                            // Each remember call here keeps its own interaction source, keyed by
                            // its position in the composition, so the Row, the text and the right
                            // icon do not share press state.
                            Modifier.clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            ) { onTitleClick() }
                        } else {
                            Modifier
                        }
                    ),
                color = contentColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            // 标题右侧图标
            if (titleRightIcon != null || titleRightIconRes != null) {
                // The spacing goes before the right icon, mirroring the left side, so the gap
                // appears only when this icon exists.
                Spacer(Modifier.width(titleIconSpacing))
                // The handler order matches the left icon, but this button is sized on both axes:
                // width plus 4 dp by height plus 4 dp.
                if (onTitleRightIconClick != null) {
                    IconButton(
                        onClick = onTitleRightIconClick,
                        modifier = Modifier.size(
                            titleRightIconSize.width + 4.dp,
                            titleRightIconSize.height + 4.dp
                        )
                    ) {
                        IconRenderer(
                            vector = titleRightIcon,
                            resId = titleRightIconRes,
                            contentDescription = "Title Right Icon",
                            tint = titleIconTint ?: contentColor,
                            size = titleRightIconSize,
                            background = titleRightBackground
                        )
                    }
                } else if (onTitleClick != null) {
                    // This fallback click passes a null indication, so tapping the right icon
                    // shows no press effect, matching the title text.
                    IconRenderer(
                        vector = titleRightIcon,
                        resId = titleRightIconRes,
                        contentDescription = "Title Right Icon",
                        tint = titleIconTint ?: contentColor,
                        size = titleRightIconSize,
                        background = titleRightBackground,
                        modifier = Modifier.clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) { onTitleClick() }
                    )
                } else {
                    // This branch runs only when neither onTitleRightIconClick nor onTitleClick is
                    // set, and it draws the icon without click behavior.
                    IconRenderer(
                        vector = titleRightIcon,
                        resId = titleRightIconRes,
                        contentDescription = "Title Right Icon",
                        tint = titleIconTint ?: contentColor,
                        size = titleRightIconSize,
                        background = titleRightBackground
                    )
                }
            }
        }

        // 右侧图标按钮
        if (rightIconButtons.isNotEmpty()) {
            // The buttons are aligned to the end of the Box. Here padding means the gap between
            // neighbouring buttons, not inner padding.
            Row(
                modifier = Modifier.align(Alignment.CenterEnd),
                horizontalArrangement = Arrangement.spacedBy(padding),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each entry decides its own form. A non-null onClick yields an IconButton sized
                // at the icon plus 8 dp per axis. A null onClick falls through the elvis to a bare
                // icon with 4 dp padding, which gives the same 8 dp extra footprint (when no
                // background is set) but no touch target.
                rightIconButtons.forEach { button ->
                    // 支持每个按钮独立点击
                    button.onClick
                        ?.let { onClick ->
                            IconButton(
                                onClick = onClick,
                                modifier = Modifier.size(
                                    button.size.width + 8.dp,
                                    button.size.height + 8.dp
                                )
                            ) {
                                // Right buttons are tinted with contentColor, not titleIconTint.
                                IconRenderer(
                                    vector = button.imageVector,
                                    resId = button.drawableRes,
                                    contentDescription = button.contentDescription,
                                    tint = contentColor,
                                    size = button.size,
                                    background = button.background
                                )
                            }
                        }
                        // 无点击事件时仅作为装饰图标
                        ?: IconRenderer(
                            vector = button.imageVector,
                            resId = button.drawableRes,
                            contentDescription = button.contentDescription,
                            tint = contentColor,
                            size = button.size,
                            background = button.background,
                            modifier = Modifier.padding(4.dp)
                        )
                }
            }
        }
    }
}

/**
 * 左对齐标题布局实现
 */
@Composable
private fun LeftAlignedTitleBar(
    title: String,
    leftIcon: ImageVector?,
    rightIconButtons: List<RightIconButton>,
    titleLeftIcon: ImageVector?,
    leftIconRes: Int?,
    titleLeftIconRes: Int?,
    onLeftIconClick: (() -> Unit)?,
    onTitleLeftIconClick: (() -> Unit)?,
    onTitleClick: (() -> Unit)?,
    contentColor: Color,
    titleIconTint: Color?,
    titleIconSpacing: Dp,
    leftIconSize: IconSize,
    titleLeftIconSize: IconSize,
    padding: Dp,
    leftBackground: IconBackground,
    titleLeftBackground: IconBackground
) {
    // The Row places its children in sequence: the optional left button, a weighted title area
    // that takes all leftover width, then the right buttons or a placeholder. The 48 dp height and
    // 4 dp side padding match the centered layout.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 左侧图标（支持Vector或Drawable）
        if (leftIcon != null || leftIconRes != null) {
            // The same rules apply as for the centered layout's left button: it is shown whenever
            // a source exists, it is clickable even without a handler, and it is the icon size
            // plus 8 dp per axis.
            IconButton(
                onClick = { onLeftIconClick?.invoke() },
                modifier = Modifier.size(
                    leftIconSize.width + 8.dp,
                    leftIconSize.height + 8.dp
                )
            ) {
                IconRenderer(
                    vector = leftIcon,
                    resId = leftIconRes,
                    contentDescription = "Left Icon",
                    tint = contentColor,
                    size = leftIconSize,
                    background = leftBackground
                )
            }
        }

        // 标题文本
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(
                    start = if (leftIcon == null && leftIconRes == null) 20.dp else 0.dp,
                    end = 8.dp
                )
                .then(
                    if (onTitleClick != null) {
                        // The weighted area has a 20 dp start padding when there is no left icon
                        // and 0 otherwise, which keeps the title off the screen edge. The 8 dp end
                        // padding separates it from the right side. When onTitleClick is set, the
                        // whole area is clickable without a press effect, including the empty
                        // space after the title.
                        Modifier.clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) { onTitleClick() }
                    } else {
                        Modifier
                    }
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The inner group hugs its content up to 240 dp, so a long title ellipsizes at that
            // cap even when the weighted area is wider.
            Row(
                modifier = Modifier
                    .wrapContentWidth()
                    .widthIn(max = 240.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 标题左侧图标
                if (titleLeftIcon != null || titleLeftIconRes != null) {
                    // The handler order matches the centered layout. This button is sized on both
                    // axes: the icon plus 4 dp each way.
                    if (onTitleLeftIconClick != null) {
                        IconButton(
                            onClick = onTitleLeftIconClick,
                            modifier = Modifier.size(
                                titleLeftIconSize.width + 4.dp,
                                titleLeftIconSize.height + 4.dp
                            )
                        ) {
                            IconRenderer(
                                vector = titleLeftIcon,
                                resId = titleLeftIconRes,
                                contentDescription = "Title Left Icon",
                                tint = titleIconTint ?: contentColor,
                                size = titleLeftIconSize,
                                background = titleLeftBackground
                            )
                        }
                    } else if (onTitleClick != null) {
                        // With no handler of its own, the icon forwards taps to onTitleClick
                        // without a press effect.
                        IconRenderer(
                            vector = titleLeftIcon,
                            resId = titleLeftIconRes,
                            contentDescription = "Title Left Icon",
                            tint = titleIconTint ?: contentColor,
                            size = titleLeftIconSize,
                            background = titleLeftBackground,
                            modifier = Modifier.clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            ) { onTitleClick() }
                        )
                    } else {
                        // This branch runs only when neither onTitleLeftIconClick nor onTitleClick
                        // is set.
                        IconRenderer(
                            vector = titleLeftIcon,
                            resId = titleLeftIconRes,
                            contentDescription = "Title Left Icon",
                            tint = titleIconTint ?: contentColor,
                            size = titleLeftIconSize,
                            background = titleLeftBackground
                        )
                    }
                    // The gap between the icon and the title exists only when the title icon does.
                    Spacer(Modifier.width(titleIconSpacing))
                }

                // No textAlign is set, so the text starts at the left of its group. It stays on
                // one line and ends with an ellipsis when cut.
                Text(
                    text = title,
                    modifier = Modifier
                        .wrapContentWidth()
                        .then(
                            if (onTitleClick != null) {
                                Modifier.clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null
                                ) { onTitleClick() }
                            } else {
                                Modifier
                            }
                        ),
                    color = contentColor,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }

        // 右侧图标按钮，无按钮时保留占位
        if (rightIconButtons.isNotEmpty()) {
            // No end alignment is needed, because as the last child after the weighted area this
            // row already sits at the end.
            Row(
                horizontalArrangement = Arrangement.spacedBy(padding),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each button takes the same form as in the centered layout: an IconButton when
                // onClick is set, otherwise a decorative icon padded by 4 dp.
                rightIconButtons.forEach { button ->
                    // 支持每个按钮独立点击
                    button.onClick
                        ?.let { onClick ->
                            IconButton(
                                onClick = onClick,
                                modifier = Modifier.size(
                                    button.size.width + 8.dp,
                                    button.size.height + 8.dp
                                )
                            ) {
                                IconRenderer(
                                    vector = button.imageVector,
                                    resId = button.drawableRes,
                                    contentDescription = button.contentDescription,
                                    tint = contentColor,
                                    size = button.size,
                                    background = button.background
                                )
                            }
                        }
                        // 无点击事件时仅作为装饰图标
                        ?: IconRenderer(
                            vector = button.imageVector,
                            resId = button.drawableRes,
                            contentDescription = button.contentDescription,
                            tint = contentColor,
                            size = button.size,
                            background = button.background,
                            modifier = Modifier.padding(4.dp)
                        )
                }
            }
        } else {
            // With no right buttons, a 48 dp spacer holds the end, so the weighted title area
            // still stops 48 dp plus its 8 dp end padding short of the bar's inner edge.
            Spacer(Modifier.width(48.dp))
        }
    }

}

/**
 * Design-time preview of the default centered layout showing only a title.
 */
@Preview(showBackground = true, name = "Title Bar Preview")
@Composable
fun TitleBarPreview() {
    // The app theme is applied so that the default containerColor and contentColor resolve from
    // its colorScheme.
    RoadTravelTheme {
        // All other parameters keep their defaults: centered alignment, no icons, no buttons, and
        // the status bar inset applied.
        TitleBar(
            title = "Title",
        )
    }
}
