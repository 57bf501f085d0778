/*
 * Supplies the message page to BaseFragment by returning a composable lambda that renders
 * MessageScreen.
 */
package com.evdanex.roadtravel.ui.fragments.message

import androidx.compose.runtime.Composable

import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseFragment

/**
 * 消息页面 Fragment
 */
class MessageFragment : BaseFragment() {

    override fun setupContent(): @Composable () -> Unit {
        return { MessageScreen() }
    }
}
