/*
 * Picks an avatar background color from a fixed list of ten by hashing the name, so the same name
 * always gets the same color; text color is always white.
 */
package com.evdanex.roadtravel.basiclibrary.image.components

import androidx.compose.ui.graphics.Color
import kotlin.math.abs

object AvatarColorGenerator {
    private val colors = listOf(
        Color(0xFF1976D2),
        Color(0xFF388E3C),
        Color(0xFFF57C00),
        Color(0xFFD32F2F),
        Color(0xFF7B1FA2),
        Color(0xFF00796B),
        Color(0xFF455A64),
        Color(0xFF5D4037),
        Color(0xFFE64A19),
        Color(0xFF303F9F)
    )
    
    fun generateBackgroundColor(name: String): Color {
        // Kotlin's % keeps the sign of the hash, so a hash leaving -3 becomes index 3 after abs,
        // always within 0 to 9.
        val index = abs(name.hashCode() % colors.size)
        return colors[index]
    }
    
    fun generateTextColor(backgroundColor: Color): Color {
        return Color.White
    }
}
