/*
 * Four fixed placeholder sizes in dp, from 64 up to 300.
 */
package com.evdanex.roadtravel.basiclibrary.image.components

import androidx.compose.ui.unit.dp

object PlaceholderSize {
    val Small = 64.dp
    val Medium = 120.dp
    val Large = 200.dp
    val ExtraLarge = 300.dp
}
