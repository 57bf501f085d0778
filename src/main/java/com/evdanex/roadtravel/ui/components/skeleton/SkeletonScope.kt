package com.evdanex.roadtravel.ui.components.skeleton

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle

/**
 * Skeleton 컴포넌트가 제공되는 스코프
 */
class SkeletonScope(
    private val isLoading: Boolean,
    private val config: SkeletonConfig
) {
    /**
     * 텍스트를 표시합니다.
     * 로딩 중이면 스켈레톤, 완료되면 실제 텍스트를 보여줍니다.
     *
     * @param text 실제 텍스트
     * @param modifier Modifier
     * @param lines 스켈레톤으로 표시할 라인 수
     * @param widthFraction 스켈레톤 너비 비율
     * @param style 텍스트 스타일
     */
    @Composable
    fun SmartText(
        text: String,
        modifier: Modifier = Modifier,
        lines: Int = 1,
        widthFraction: Float = 0.7f,
        style: TextStyle = LocalTextStyle.current
    ) {
        // Only the skeleton uses lines and widthFraction, and only the real Text uses style. The
        // same modifier goes to both, so size and padding stay the same when loading ends.
        if (isLoading) {
            SkeletonText(
                modifier = modifier,
                lines = lines,
                config = config,
                lastLineWidthRatio = widthFraction
            )
        } else {
            Text(
                text = text,
                modifier = modifier,
                style = style
            )
        }
    }

    /**
     * 이미지를 표시합니다.
     * 로딩 중이면 스켈레톤, 완료되면 실제 이미지를 보여줍니다.
     *
     * @param modifier Modifier
     * @param aspectRatio 이미지 비율
     * @param realImage 실제 이미지 컴포저블
     */
    @Composable
    fun SmartImage(
        modifier: Modifier = Modifier,
        aspectRatio: Float = config.imageAspectRatio,
        realImage: @Composable () -> Unit
    ) {
        // isLoading is fixed when the scope is built, so moving to the real content needs a new
        // SkeletonScope.
        if (isLoading) {
            SkeletonImage(
                modifier = modifier,
                config = config,
                aspectRatio = aspectRatio
            )
        } else {
            // aspectRatio reaches only the skeleton, so realImage must set its own size to match.
            realImage()
        }
    }

    /**
     * 버튼을 표시합니다.
     * 로딩 중이면 스켈레톤, 완료되면 실제 버튼을 보여줍니다.
     *
     * @param onClick 클릭 핸들러
     * @param modifier Modifier
     * @param enabled 활성화 여부
     * @param content 버튼 컨텐츠
     */
    @Composable
    fun SmartButton(
        onClick: () -> Unit,
        modifier: Modifier = Modifier,
        enabled: Boolean = true,
        content: @Composable RowScope.() -> Unit
    ) {
        // onClick, enabled and content are not passed to the skeleton, and content is not composed
        // while loading.
        if (isLoading) {
            SkeletonButton(
                modifier = modifier,
                config = config
            )
        } else {
            Button(
                onClick = onClick,
                modifier = modifier,
                enabled = enabled,
                content = content
            )
        }
    }

    /**
     * 아이콘을 표시합니다.
     * 로딩 중이면 스켈레톤, 완료되면 실제 아이콘을 보여줍니다.
     *
     * @param imageVector 아이콘 벡터
     * @param contentDescription 접근성 설명
     * @param modifier Modifier
     * @param tint 아이콘 색상
     */
    @Composable
    fun SmartIcon(
        imageVector: ImageVector,
        contentDescription: String?,
        modifier: Modifier = Modifier,
        tint: Color = LocalContentColor.current
    ) {
        // contentDescription and tint are not passed to the skeleton, so it gets no accessibility
        // text from here.
        if (isLoading) {
            SkeletonIcon(
                modifier = modifier,
                config = config
            )
        } else {
            Icon(
                imageVector = imageVector,
                contentDescription = contentDescription,
                modifier = modifier,
                tint = tint
            )
        }
    }
}
