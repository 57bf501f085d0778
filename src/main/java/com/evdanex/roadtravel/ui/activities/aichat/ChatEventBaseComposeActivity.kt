package com.evdanex.roadtravel.ui.activities.aichat

import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseActivity

/**
 * AI对话页面的基础Activity
 *
 * setupContent、observeEvents、handleAppEvent、showToast、showBindPhoneDialog 和
 * onBindPhoneSuccess 均由 [BaseActivity] 提供，子类按需重写。
 */
abstract class ChatEventBaseComposeActivity : BaseActivity()
