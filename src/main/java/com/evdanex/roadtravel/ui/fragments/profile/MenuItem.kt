package com.evdanex.roadtravel.ui.fragments.profile

import androidx.annotation.DrawableRes

/**
 * 菜单项类
 */
data class MenuItem(
    @DrawableRes val iconRes: Int,
    val title: String
)
