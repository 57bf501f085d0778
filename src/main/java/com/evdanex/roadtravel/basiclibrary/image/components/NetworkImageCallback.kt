/*
 * Groups optional listeners for state changes, progress values and errors, each null unless set.
 */
package com.evdanex.roadtravel.basiclibrary.image.components

data class NetworkImageCallback(
    val onStateChange: ((NetworkImageState) -> Unit)? = null,
    val onProgress: ((Float) -> Unit)? = null,
    val onError: ((Throwable) -> Unit)? = null
)
