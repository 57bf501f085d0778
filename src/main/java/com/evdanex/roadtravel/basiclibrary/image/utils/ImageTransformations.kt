/*
 * Turns shape choices and small config objects into Coil Transformation instances and attaches
 * them to an ImageRequest.Builder. The create functions build single circle-crop or rounded-corner
 * transformations. The builder extensions and TransformationConfig.createTransformations all call
 * those same factories, so corner handling lives in one place. A caller either picks a Presets
 * entry or builds a TransformationConfig, then passes it to applyTransformationConfig, which
 * expands the config into a list before touching the builder. Nothing here holds mutable state,
 * and every factory call constructs a fresh transformation object.
 */
package com.evdanex.roadtravel.basiclibrary.image.utils

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.request.ImageRequest
import coil3.request.transformations
import coil3.transform.CircleCropTransformation
import coil3.transform.RoundedCornersTransformation
import coil3.transform.Transformation
import com.evdanex.roadtravel.basiclibrary.logger.LogManager

/**
 * 图片变换工具类
 * 提供常用的图片变换效果，如圆形、圆角等
 */
object ImageTransformations {
    
    /**
     * 创建圆形变换
     */
    fun createCircleTransformation(): Transformation {
        // A new CircleCropTransformation is built on every call, so callers never share an
        // instance.
        return CircleCropTransformation()
    }
    
    /**
     * 创建圆角变换
     */
    fun createRoundedCornersTransformation(
        topLeft: Dp = 0.dp,
        topRight: Dp = 0.dp,
        bottomLeft: Dp = 0.dp,
        bottomRight: Dp = 0.dp
    ): Transformation {
        // Each Dp is unwrapped to its plain number, so 12.dp on a corner becomes 12f for that
        // corner. Corners left at their default become 0f and stay square.
        return RoundedCornersTransformation(
            topLeft = topLeft.value.toFloat(),
            topRight = topRight.value.toFloat(),
            bottomLeft = bottomLeft.value.toFloat(),
            bottomRight = bottomRight.value.toFloat()
        )
    }
    
    /**
     * 创建圆角变换（统一圆角）
     */
    fun createRoundedCornersTransformation(radius: Dp): Transformation {
        // Uses the same unwrapping as the four-corner overload, applied to all corners at once, so
        // 8.dp becomes 8f on each corner.
        return RoundedCornersTransformation(radius.value)
    }
    
    /**
     * 从Shape创建对应的Transformation
     */
    fun createTransformationFromShape(shape: Shape): Transformation? {
        // The equality check catches the CircleShape singleton directly, and the name match below
        // also covers it by class name. Any RoundedCornerShape maps to a fixed 8.dp radius, and
        // its own corner sizes are not read.
        if (shape == CircleShape) return createCircleTransformation()
        return when (shape::class.simpleName) {
            "CircleShape" -> createCircleTransformation()
            "RoundedCornerShape" -> {
                // 对于RoundedCornerShape，我们使用默认的圆角半径
                createRoundedCornersTransformation(8.dp)
            }
            else -> {
                // Anonymous or local shape classes have no simple name, so the log then shows
                // null. Every unmatched shape returns null, which callers must handle by applying
                // no transformation.
                LogManager.tag("Image").d("不支持的Shape类型: ${shape::class.simpleName}")
                null
            }
        }
    }
    
    /**
     * 应用变换到ImageRequest
     */
    fun ImageRequest.Builder.applyTransformation(transformation: Transformation): ImageRequest.Builder {
        // Returns the same builder, so this call can be chained with other builder calls.
        return this.transformations(transformation)
    }
    
    /**
     * 应用多个变换到ImageRequest
     */
    fun ImageRequest.Builder.applyTransformations(vararg transformations: Transformation): ImageRequest.Builder {
        return this.transformations(*transformations)
    }
    
    /**
     * 为ImageRequest应用圆形变换
     */
    fun ImageRequest.Builder.circleTransform(): ImageRequest.Builder {
        return this.transformations(createCircleTransformation())
    }
    
    /**
     * 为ImageRequest应用圆角变换
     */
    fun ImageRequest.Builder.roundedCornersTransform(radius: Dp): ImageRequest.Builder {
        return this.transformations(createRoundedCornersTransformation(radius))
    }
    
    /**
     * 为ImageRequest应用自定义圆角变换
     */
    fun ImageRequest.Builder.roundedCornersTransform(
        topLeft: Dp = 0.dp,
        topRight: Dp = 0.dp,
        bottomLeft: Dp = 0.dp,
        bottomRight: Dp = 0.dp
    ): ImageRequest.Builder {
        // Unset corners default to 0.dp, so roundedCornersTransform(topLeft = 12.dp) rounds only
        // the top-left corner.
        return this.transformations(createRoundedCornersTransformation(topLeft, topRight, bottomLeft, bottomRight))
    }
    
    /**
     * 预设变换配置
     */
    object Presets {
        /**
         * Presets are shared immutable data class values. Use copy() to derive a variant, such as
         * CARD.copy(radius = 20.dp).
         */
        val AVATAR = TransformationConfig(
            type = TransformationType.CIRCLE
        )
        
        /**
         * All four corner fields stay at 0.dp, so createTransformations takes the uniform branch
         * and applies a radius of 12 to every corner.
         */
        val CARD = TransformationConfig(
            type = TransformationType.ROUNDED_CORNER,
            radius = 12.dp
        )
        
        val THUMBNAIL = TransformationConfig(
            type = TransformationType.ROUNDED_CORNER,
            radius = 8.dp
        )
        
        val BANNER = TransformationConfig(
            type = TransformationType.ROUNDED_CORNER,
            radius = 16.dp
        )
        
        val NONE = TransformationConfig(
            type = TransformationType.NONE
        )
        
        // 自定义圆角预设
        val TOP_ROUNDED = TransformationConfig(
            type = TransformationType.ROUNDED_CORNER,
            topLeft = 12.dp,
            topRight = 12.dp
        )
        
        /**
         * TOP_ROUNDED and BOTTOM_ROUNDED set two corners to 12.dp and leave two at 0.dp. Because
         * the corners differ, createTransformations takes the per-corner branch, and the 8.dp
         * default radius is ignored.
         */
        val BOTTOM_ROUNDED = TransformationConfig(
            type = TransformationType.ROUNDED_CORNER,
            bottomLeft = 12.dp,
            bottomRight = 12.dp
        )
    }
    
    /**
     * 变换类型
     */
    enum class TransformationType {
        NONE,               // 无变换
        CIRCLE,            // 圆形
        ROUNDED_CORNER,    // 圆角（统一圆角）
        BLUR,              // 模糊（需要自定义实现）
        GRAYSCALE          // 灰度（需要自定义实现）
    }
    
    /**
     * 变换配置
     */
    data class TransformationConfig(
        val type: TransformationType = TransformationType.NONE,
        // 统一圆角半径（当type为ROUNDED_CORNER时有效）
        val radius: Dp = 8.dp,
        // 单独圆角半径配置（当type为ROUNDED_CORNER时，如果设置了具体值则优先使用）
        val topLeft: Dp = 0.dp,
        val topRight: Dp = 0.dp,
        val bottomLeft: Dp = 0.dp,
        val bottomRight: Dp = 0.dp,
        val customTransformations: List<Transformation> = emptyList()
    ) {
        /**
         * 创建变换列表
         */
        fun createTransformations(): List<Transformation> {
            // The list keeps the entry derived from type first and appends customTransformations
            // after it.
            val transformations = mutableListOf<Transformation>()
            
            when (type) {
                TransformationType.CIRCLE -> {
                    transformations.add(createCircleTransformation())
                }
                // Example: the defaults (all corners 0.dp, radius 8.dp) pass both tests and give a
                // uniform 8 radius. All four corners at 12.dp with radius 8.dp fail the second
                // test and go to the per-corner branch with 12 on each corner, which yields the
                // same shape.
                TransformationType.ROUNDED_CORNER -> {
                    // 四角一致且等于统一半径或未单独设置时，使用统一圆角半径
                    if (topLeft == topRight && topRight == bottomLeft && bottomLeft == bottomRight &&
                        (topLeft == radius || topLeft == 0.dp)
                    ) {
                        transformations.add(createRoundedCornersTransformation(radius))
                    } else {
                        // 使用自定义圆角配置
                        transformations.add(
                            createRoundedCornersTransformation(topLeft, topRight, bottomLeft, bottomRight)
                        )
                    }
                }
                // BLUR, GRAYSCALE and NONE add no entry, so for them the result holds only
                // customTransformations and may be empty.
                TransformationType.BLUR -> {
                    // 模糊变换需要自定义实现
                }
                TransformationType.GRAYSCALE -> {
                    // 灰度变换需要自定义实现
                }
                TransformationType.NONE -> {
                    // 不添加任何变换
                }
            }
            
            // 添加自定义变换
            transformations.addAll(customTransformations)
            
            return transformations
        }
    }
    
    /**
     * 应用变换配置到ImageRequest
     */
    fun ImageRequest.Builder.applyTransformationConfig(config: TransformationConfig): ImageRequest.Builder {
        // An empty list leaves the builder exactly as it was instead of calling transformations
        // with nothing. For example, Presets.NONE with no custom entries returns the builder
        // unchanged.
        val transformations = config.createTransformations()
        return if (transformations.isNotEmpty()) {
            this.transformations(transformations)
        } else {
            this
        }
    }
    
    /**
     * 创建头像变换组合
     */
    fun createAvatarTransformations(): List<Transformation> {
        // Wraps the single circle crop in a list, so it can be passed wherever a list of
        // transformations is expected.
        return listOf(createCircleTransformation())
    }
    
    /**
     * 创建卡片变换组合
     */
    fun createCardImageTransformations(cornerRadius: Dp = 12.dp): List<Transformation> {
        // The 12.dp default matches the CARD preset radius. It goes through the same
        // uniform-radius factory as the THUMBNAIL helper below, whose default of 8.dp matches
        // THUMBNAIL.
        return listOf(createRoundedCornersTransformation(cornerRadius))
    }
    
    /**
     * 创建缩略图变换组合
     */
    fun createThumbnailTransformations(cornerRadius: Dp = 8.dp): List<Transformation> {
        return listOf(createRoundedCornersTransformation(cornerRadius))
    }
    
    /**
     * 创建自定义变换
     */
    fun createTransformation(
        type: TransformationType,
        radius: Dp = 8.dp
    ): Transformation? {
        // Unlike createTransformations, this reads only the uniform radius and never the
        // per-corner values. A null result means no transformation. BLUR and GRAYSCALE also log a
        // warning before returning null.
        return when (type) {
            TransformationType.NONE -> null
            TransformationType.CIRCLE -> createCircleTransformation()
            TransformationType.ROUNDED_CORNER -> createRoundedCornersTransformation(radius)
            TransformationType.BLUR -> {
                LogManager.tag("Image").w("模糊变换需要自定义实现")
                null
            }
            TransformationType.GRAYSCALE -> {
                LogManager.tag("Image").w("灰度变换需要自定义实现")
                null
            }
        }
    }
    
    /**
     * 获取变换信息
     */
    fun getTransformationInfo(): String {
        // The type section loops over every TransformationType in declaration order, so a new enum
        // value is listed automatically. The preset lines below are fixed text not read from
        // Presets, so renaming or retuning a preset needs a matching edit here.
        return buildString {
            appendLine("=== 图片变换工具信息 ===")
            appendLine("支持的变换类型:")
            TransformationType.values().forEach { type ->
                appendLine("  - ${type.name}: ${getTransformationDescription(type)}")
            }
            appendLine("预设配置:")
            appendLine("  - AVATAR: 圆形头像")
            appendLine("  - CARD: 12dp圆角卡片")
            appendLine("  - THUMBNAIL: 8dp圆角缩略图")
            appendLine("  - BANNER: 16dp圆角轮播图")
            appendLine("  - TOP_ROUNDED: 顶部圆角")
            appendLine("  - BOTTOM_ROUNDED: 底部圆角")
        }
    }
    
    /**
     * 获取变换描述
     */
    private fun getTransformationDescription(type: TransformationType): String {
        // The when is exhaustive over the enum, so adding a TransformationType fails to compile
        // until a description is added here.
        return when (type) {
            TransformationType.NONE -> "无变换"
            TransformationType.CIRCLE -> "圆形裁剪"
            TransformationType.ROUNDED_CORNER -> "圆角处理"
            TransformationType.BLUR -> "模糊效果（待实现）"
            TransformationType.GRAYSCALE -> "灰度效果（待实现）"
        }
    }
}
