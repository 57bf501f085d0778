/*
 * Shows a remote image through Coil's AsyncImage, loading it with the shared loader that
 * ImageManager hands out instead of the default one. The composable builds an ImageRequest from
 * the url and the crossfade flag and remembers both the loader and the request. It passes
 * placeholder, error painter, scale and the three state callbacks straight to AsyncImage.
 */
package com.evdanex.roadtravel.basiclibrary.image.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import coil3.request.ImageRequest
import coil3.request.crossfade
import com.evdanex.roadtravel.basiclibrary.image.ImageManager

/**
 * 网络图片组件
 *
 * 基于 Coil 3 的 AsyncImage，使用 ImageManager 管理的 ImageLoader 加载
 */
@Composable
fun NetworkImage(
    url: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    placeholder: Painter? = null,
    error: Painter? = null,
    contentScale: ContentScale = ContentScale.Fit,
    crossfade: Boolean = true,
    onLoading: ((AsyncImagePainter.State.Loading) -> Unit)? = null,
    onSuccess: ((AsyncImagePainter.State.Success) -> Unit)? = null,
    onError: ((AsyncImagePainter.State.Error) -> Unit)? = null
) {
    val context = LocalContext.current
    // The shared loader is fetched once per context; ImageManager initializes itself on first use.
    val imageLoader = remember(context) { ImageManager.getImageLoader(context) }
    // Keyed on context, url and crossfade, so the request is rebuilt only when one of these
    // changes. A null url is handed to data unchanged.
    val request = remember(context, url, crossfade) {
        ImageRequest.Builder(context)
            .data(url)
            .crossfade(crossfade)
            .build()
    }

    // Painters and callbacks are not part of the remembered request, so changing them never
    // rebuilds it; they reach AsyncImage on every recomposition.
    AsyncImage(
        model = request,
        contentDescription = contentDescription,
        imageLoader = imageLoader,
        modifier = modifier,
        placeholder = placeholder,
        error = error,
        onLoading = onLoading,
        onSuccess = onSuccess,
        onError = onError,
        contentScale = contentScale
    )
}
