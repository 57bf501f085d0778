/*
 * Shows placeholder skeletons in place of real UI while data loads. AutoSkeletonScreen picks
 * between the plain content and SkeletonContent, which still composes the content but hides its
 * text and content colors over a rounded background. The Modifier extensions paint single
 * placeholder shapes from a SkeletonConfig, and the Skeleton* composables wrap them in an empty
 * Box. SmartSkeletonWrapper instead passes a remembered SkeletonScope to its content, which
 * decides for itself what to hide. Shimmer is added in each path only when config.enableShimmer is
 * set.
 */
package com.evdanex.roadtravel.ui.components.skeleton

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.valentinilk.shimmer.shimmer

@Composable
fun AutoSkeletonScreen(
    isLoading: Boolean,
    modifier: Modifier = Modifier,
    config: SkeletonConfig = SkeletonConfig(),
    content: @Composable () -> Unit
) {
    // Checked on every recomposition; when false, content is composed directly with no Box,
    // background or shimmer around it.
    if (isLoading) {
        SkeletonContent(
            modifier = modifier,
            config = config,
            content = content
        )
    } else {
        content()
    }
}

@Composable
private fun SkeletonContent(
    modifier: Modifier = Modifier,
    config: SkeletonConfig,
    content: @Composable () -> Unit
) {
    // Shimmer is applied outside skeletonize, so the background drawn after it falls inside the
    // shimmer effect.
    val shimmerModifier = if (config.enableShimmer) {
        modifier.shimmer()
    } else {
        modifier
    }
    
    // The real content still lays out at full size, so the placeholder matches its shape; only
    // text and content drawn with these locals turns invisible, while anything with an explicit
    // color stays visible.
    CompositionLocalProvider(
        LocalContentColor provides Color.Transparent,
        LocalTextStyle provides LocalTextStyle.current.copy(color = Color.Transparent)
    ) {
        Box(modifier = shimmerModifier.skeletonize(config)) {
            content()
        }
    }
}

private fun Modifier.skeletonize(config: SkeletonConfig): Modifier {
    return this.background(
        color = config.skeletonColor,
        shape = RoundedCornerShape(config.cornerRadius)
    )
}

/**
 * Uses composed so the density and text style are read at each use site.
 */
fun Modifier.textSkeleton(
    config: SkeletonConfig = SkeletonConfig(),
    lines: Int = 1,
    lastLineWidthRatio: Float = 0.7f
): Modifier = composed {
    val density = LocalDensity.current
    val textStyle = LocalTextStyle.current
    
    val lineHeightDp = with(density) { textStyle.lineHeight.toDp() }
    // For example, a 20dp line height with a textHeightRatio of 0.6 gives 12dp bars, leaving an
    // 8dp gap between lines.
    val textHeightDp = (lineHeightDp.value * config.textHeightRatio).dp
    
    run {
        val base = if (config.enableShimmer) this.shimmer() else this
        // Draws one placeholder bar per line in place of the content
        base.drawWithContent {
            // With lines of zero or less, repeat runs no times, and since drawContent is never
            // called the area stays blank.
            repeat(lines) { lineIndex ->
                val lineWidth = if (lineIndex == lines - 1 && lines > 1) {
                    size.width * lastLineWidthRatio
                } else {
                    size.width
                }
                
                // Gives the same value on every line.
                val cornerRadiusPx = with(density) { config.cornerRadius.toPx() }
                drawRoundRect(
                    color = config.skeletonColor,
                    topLeft = Offset(0f, lineIndex * with(density) { lineHeightDp.toPx() }),
                    size = Size(lineWidth, with(density) { textHeightDp.toPx() }),
                    cornerRadius = CornerRadius(cornerRadiusPx, cornerRadiusPx)
                )
            }
        }
    }
}

// Shimmer only masks what is drawn under it, so the placeholders below draw their background
// with shimmer on as well.
fun Modifier.imageSkeleton(
    config: SkeletonConfig = SkeletonConfig(),
    aspectRatio: Float = config.imageAspectRatio
): Modifier = composed {
    // aspectRatio comes first, so the size is set before the shimmer and background are applied.
    if (config.enableShimmer) {
        this.aspectRatio(aspectRatio).shimmer().background(config.skeletonColor, RoundedCornerShape(config.cornerRadius))
    } else {
        this.aspectRatio(aspectRatio).background(
            color = config.skeletonColor,
            shape = RoundedCornerShape(config.cornerRadius)
        )
    }
}

fun Modifier.buttonSkeleton(
    config: SkeletonConfig = SkeletonConfig()
): Modifier = composed {
    if (config.enableShimmer) {
        // A radius twice the config value, so 4dp becomes 8dp, for rounder button shapes.
        this.shimmer().background(config.skeletonColor, RoundedCornerShape(config.cornerRadius * 2))
    } else {
        this.background(
            color = config.skeletonColor,
            shape = RoundedCornerShape(config.cornerRadius * 2)
        )
    }
}

fun Modifier.iconSkeleton(
    config: SkeletonConfig = SkeletonConfig()
): Modifier = composed {
    if (config.enableShimmer) {
        this.shimmer().background(config.skeletonColor, RoundedCornerShape(config.cornerRadius))
    } else {
        this.background(
            color = config.skeletonColor,
            shape = RoundedCornerShape(config.cornerRadius)
        )
    }
}

/**
 * Uses its own cornerRadius parameter and ignores config.cornerRadius.
 */
fun Modifier.cardSkeleton(
    config: SkeletonConfig = SkeletonConfig(),
    cornerRadius: Dp = 8.dp
): Modifier = composed {
    if (config.enableShimmer) {
        this.shimmer().background(config.skeletonColor, RoundedCornerShape(cornerRadius))
    } else {
        this.background(
            color = config.skeletonColor,
            shape = RoundedCornerShape(cornerRadius)
        )
    }
}

@Composable
fun SkeletonText(
    modifier: Modifier = Modifier,
    lines: Int = 1,
    config: SkeletonConfig = SkeletonConfig(),
    lastLineWidthRatio: Float = 0.7f
) {
    // The Box has no children, so its size comes only from the modifier; textSkeleton sets no
    // size, so the caller's modifier must give one for the bars to show.
    Box(
        modifier = modifier.textSkeleton(config, lines, lastLineWidthRatio)
    )
}

@Composable
fun SkeletonImage(
    modifier: Modifier = Modifier,
    config: SkeletonConfig = SkeletonConfig(),
    aspectRatio: Float = config.imageAspectRatio
) {
    Box(
        modifier = modifier.imageSkeleton(config, aspectRatio)
    )
}

@Composable
fun SkeletonButton(
    modifier: Modifier = Modifier,
    config: SkeletonConfig = SkeletonConfig()
) {
    Box(
        modifier = modifier.buttonSkeleton(config)
    )
}

@Composable
fun SkeletonIcon(
    modifier: Modifier = Modifier,
    config: SkeletonConfig = SkeletonConfig()
) {
    Box(
        modifier = modifier.iconSkeleton(config)
    )
}

@Composable
fun SmartSkeletonWrapper(
    isLoading: Boolean,
    modifier: Modifier = Modifier,
    config: SkeletonConfig = SkeletonConfig(),
    content: @Composable SkeletonScope.() -> Unit
) {
    // A new scope is built only when isLoading or config changes by equality, so content sees a
    // stable object across other recompositions.
    val scope = remember(isLoading, config) { SkeletonScope(isLoading, config) }
    
    // Shimmer covers the whole box only while loading; it does not itself hide or recolor the
    // content.
    val baseModifier = if (isLoading && config.enableShimmer) {
        modifier.shimmer()
    } else {
        modifier
    }
    
    Box(modifier = baseModifier) {
        scope.content()
    }
}
