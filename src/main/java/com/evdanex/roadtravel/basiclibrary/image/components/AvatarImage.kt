/*
 * Compose avatar views that draw a remote image cropped into a sized, clipped and optionally
 * bordered box, falling back to a local painter or to initials derived from a name when the URL is
 * null or blank. AvatarImage and AvatarImageWithText hold the layout. The circle variants only fix
 * the shape to CircleShape and forward every other argument. SmartAvatarImage picks both colors
 * from the name through AvatarColorGenerator before delegating to AvatarImageWithText. Placeholder
 * and error painters and the load callbacks go to NetworkImage, with only the text variant
 * wrapping its error callback.
 */
package com.evdanex.roadtravel.basiclibrary.image.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImagePainter
import com.evdanex.roadtravel.basiclibrary.image.ImageManager
import com.evdanex.roadtravel.basiclibrary.image.loader.ImageLoaderFactory

/**
 * 头像图片组件
 */
@Composable
fun AvatarImage(
    url: String?,
    contentDescription: String?,
    size: Dp,
    modifier: Modifier = Modifier,
    shape: Shape = CircleShape,
    placeholder: Painter? = null,
    error: Painter? = null,
    borderWidth: Dp = 0.dp,
    borderColor: Color = Color.Transparent,
    backgroundColor: Color = MaterialTheme.colorScheme.surfaceVariant,
    crossfade: Boolean = true,
    onLoading: ((AsyncImagePainter.State.Loading) -> Unit)? = null,
    onSuccess: ((AsyncImagePainter.State.Success) -> Unit)? = null,
    onError: ((AsyncImagePainter.State.Error) -> Unit)? = null
) {
    val context = LocalContext.current
    val imageLoader = ImageManager.getImageLoader(context, ImageLoaderFactory.LoaderType.AVATAR)

    // Modifier order matters here. size fixes the box, then clip cuts it to the shape, so the
    // background fill and the cropped child image stay inside the same outline. The border is
    // appended last with the same shape, so it traces that outline.
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(backgroundColor)
            .then(
                if (borderWidth > 0.dp) {
                    // A border is added only for a positive width. At the 0.dp default, or
                    // anything below it, the empty Modifier is chained and no border is drawn.
                    Modifier.border(borderWidth, borderColor, shape)
                } else {
                    Modifier
                }
            ),
        contentAlignment = Alignment.Center
    ) {
        // A null, empty or whitespace-only URL skips the network path entirely, so the error
        // painter and the load callbacks are never used in that case.
        if (!url.isNullOrBlank()) {
            NetworkImage(
                url = url,
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                placeholder = placeholder,
                error = error,
                contentScale = ContentScale.Crop,
                crossfade = crossfade,
                onLoading = onLoading,
                onSuccess = onSuccess,
                onError = onError
            )
        } else if (placeholder != null) {
            // Without a URL the placeholder painter is drawn directly, cropped to fill the box. If
            // it is also null, the box shows only its background color.
            Image(
                painter = placeholder,
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}

/**
 * 带文字的头像组件
 */
@Composable
fun AvatarImageWithText(
    url: String?,
    name: String,
    contentDescription: String?,
    size: Dp,
    modifier: Modifier = Modifier,
    shape: Shape = CircleShape,
    placeholder: Painter? = null,
    error: Painter? = null,
    borderWidth: Dp = 0.dp,
    borderColor: Color = Color.Transparent,
    backgroundColor: Color = MaterialTheme.colorScheme.primary,
    textColor: Color = MaterialTheme.colorScheme.onPrimary,
    textSize: TextUnit = (size / 3).value.sp,
    crossfade: Boolean = true,
    onLoading: ((AsyncImagePainter.State.Loading) -> Unit)? = null,
    onSuccess: ((AsyncImagePainter.State.Success) -> Unit)? = null,
    onError: ((AsyncImagePainter.State.Error) -> Unit)? = null
) {
    // This is the same clipped, background-filled and optionally bordered box as in AvatarImage.
    // The default textSize is a third of size, so a 48.dp avatar gets 16.sp text.
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(backgroundColor)
            .then(
                if (borderWidth > 0.dp) {
                    Modifier.border(borderWidth, borderColor, shape)
                } else {
                    Modifier
                }
            ),
        contentAlignment = Alignment.Center
    ) {
        // A non-blank URL makes the image fill the box. Otherwise initials from getAvatarText are
        // shown, and the placeholder painter is not used in this branch.
        if (!url.isNullOrBlank()) {
            // onError reaches NetworkImage as a wrapper remembered with the caller's callback as
            // its key. NetworkImage therefore always gets a non-null lambda, and it keeps the same
            // instance across recompositions until onError changes. A null onError makes the
            // wrapper do nothing.
            NetworkImage(
                url = url,
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                placeholder = placeholder,
                error = error,
                contentScale = ContentScale.Crop,
                crossfade = crossfade,
                onLoading = onLoading,
                onSuccess = onSuccess,
                onError = remember(onError) {
                    { state: AsyncImagePainter.State.Error ->
                        onError?.invoke(state)
                    }
                }
            )
        } else {
            // 显示名字首字母
            Text(
                text = getAvatarText(name),
                color = textColor,
                fontSize = textSize,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * 圆形头像组件
 */
@Composable
fun CircleAvatarImage(
    url: String?,
    contentDescription: String?,
    size: Dp,
    modifier: Modifier = Modifier,
    placeholder: Painter? = null,
    error: Painter? = null,
    borderWidth: Dp = 0.dp,
    borderColor: Color = Color.Transparent,
    backgroundColor: Color = MaterialTheme.colorScheme.surfaceVariant,
    crossfade: Boolean = true,
    onLoading: ((AsyncImagePainter.State.Loading) -> Unit)? = null,
    onSuccess: ((AsyncImagePainter.State.Success) -> Unit)? = null,
    onError: ((AsyncImagePainter.State.Error) -> Unit)? = null
) {
    // Forwards every argument unchanged except shape, which is fixed to CircleShape.
    AvatarImage(
        url = url,
        contentDescription = contentDescription,
        size = size,
        modifier = modifier,
        shape = CircleShape,
        placeholder = placeholder,
        error = error,
        borderWidth = borderWidth,
        borderColor = borderColor,
        backgroundColor = backgroundColor,
        crossfade = crossfade,
        onLoading = onLoading,
        onSuccess = onSuccess,
        onError = onError
    )
}

/**
 * 圆形头像文字组件
 */
@Composable
fun CircleAvatarImageWithText(
    url: String?,
    name: String,
    contentDescription: String?,
    size: Dp,
    modifier: Modifier = Modifier,
    placeholder: Painter? = null,
    error: Painter? = null,
    borderWidth: Dp = 0.dp,
    borderColor: Color = Color.Transparent,
    backgroundColor: Color = MaterialTheme.colorScheme.primary,
    textColor: Color = MaterialTheme.colorScheme.onPrimary,
    textSize: TextUnit = (size / 3).value.sp,
    crossfade: Boolean = true,
    onLoading: ((AsyncImagePainter.State.Loading) -> Unit)? = null,
    onSuccess: ((AsyncImagePainter.State.Success) -> Unit)? = null,
    onError: ((AsyncImagePainter.State.Error) -> Unit)? = null
) {
    // Forwards to AvatarImageWithText with the shape fixed to CircleShape. textSize takes its
    // default here from size, so the same size/3 rule applies.
    AvatarImageWithText(
        url = url,
        name = name,
        contentDescription = contentDescription,
        size = size,
        modifier = modifier,
        shape = CircleShape,
        placeholder = placeholder,
        error = error,
        borderWidth = borderWidth,
        borderColor = borderColor,
        backgroundColor = backgroundColor,
        textColor = textColor,
        textSize = textSize,
        crossfade = crossfade,
        onLoading = onLoading,
        onSuccess = onSuccess,
        onError = onError
    )
}

/**
 * 获取头像显示的文字
 */
private fun getAvatarText(name: String): String {
    // Branch order matters: blank is checked first, so the later branches never see an empty
    // string.
    return when {
        // A blank name, including one made only of spaces, becomes the single character ?.
        name.isBlank() -> "?"
        // A one-character name is shown as that character uppercased, for example "a" gives A.
        name.length == 1 -> name.uppercase()
        // Splits on single spaces and takes the first two pieces before empty ones are dropped. So
        // "john smith" gives JS, while " alice" or "a  b" give only A, because an empty piece used
        // up one of the two slots.
        name.contains(" ") -> {
            // 如果有空格，取前两个单词的首字母
            name.split(" ")
                .take(2)
                .mapNotNull { it.firstOrNull()?.toString()?.uppercase() }
                .joinToString("")
        }
        // A name with no spaces keeps its first two characters uppercased, so "alice" gives AL. A
        // name like 张三 stays unchanged, since those characters have no uppercase form.
        name.length >= 2 -> name.take(2).uppercase()
        else -> name.first().uppercase()
    }
}

/**
 * 智能头像组件（根据名字生成背景色和文字颜色）
 */
@Composable
fun SmartAvatarImage(
    url: String?,
    name: String,
    contentDescription: String?,
    size: Dp,
    modifier: Modifier = Modifier,
    shape: Shape = CircleShape,
    placeholder: Painter? = null,
    error: Painter? = null,
    borderWidth: Dp = 0.dp,
    borderColor: Color = Color.Transparent,
    crossfade: Boolean = true,
    onLoading: ((AsyncImagePainter.State.Loading) -> Unit)? = null,
    onSuccess: ((AsyncImagePainter.State.Success) -> Unit)? = null,
    onError: ((AsyncImagePainter.State.Error) -> Unit)? = null
) {
    // Both colors come from AvatarColorGenerator: the background from the name, then the text
    // color from that background, so the text color follows whatever background was chosen.
    val backgroundColor = AvatarColorGenerator.generateBackgroundColor(name)
    val textColor = AvatarColorGenerator.generateTextColor(backgroundColor)

    // textSize is not passed, so the size/3 default of AvatarImageWithText applies. The generated
    // colors show only where no image covers the box.
    AvatarImageWithText(
        url = url,
        name = name,
        contentDescription = contentDescription,
        size = size,
        modifier = modifier,
        shape = shape,
        placeholder = placeholder,
        error = error,
        borderWidth = borderWidth,
        borderColor = borderColor,
        backgroundColor = backgroundColor,
        textColor = textColor,
        crossfade = crossfade,
        onLoading = onLoading,
        onSuccess = onSuccess,
        onError = onError
    )
}
