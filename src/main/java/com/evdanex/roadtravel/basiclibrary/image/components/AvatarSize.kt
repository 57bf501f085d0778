/*
 * Five fixed avatar sizes in dp, from 24 up to 96.
 */
package com.evdanex.roadtravel.basiclibrary.image.components

import androidx.compose.ui.unit.dp

object AvatarSize {
    val ExtraSmall = 24.dp
    val Small = 32.dp
    val Medium = 48.dp
    val Large = 64.dp
    val ExtraLarge = 96.dp
}
