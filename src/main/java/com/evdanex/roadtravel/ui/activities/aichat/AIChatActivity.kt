/*
 * Hosts the AI trip-planning chat screen. onCreate reads the optional conversationId and
 * inputPrompt extras, makes at most one ViewModel entry call, and sets a Compose tree in which
 * AIChatScreen renders the current values of the AIChatViewModel flows. User actions go back the
 * other way, as lambdas that call ViewModel methods or navigate to plan details or login. Login
 * results and bind-phone success both call back into the ViewModel so it can rebuild the chat
 * connection once the user has access. Leaving through finish plays a slide-down transition on
 * every API level.
 */
package com.evdanex.roadtravel.ui.activities.aichat

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.evdanex.roadtravel.R
import com.evdanex.roadtravel.basiclibrary.datastore.compose.rememberLoginState
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.base.EdgeToEdgeContent
import com.evdanex.roadtravel.basiclibrary.mvvm.base.smartImePadding
import com.evdanex.roadtravel.basiclibrary.navigation.core.NavigationConstants
import com.evdanex.roadtravel.basiclibrary.navigation.core.navigateTo
import com.evdanex.roadtravel.basiclibrary.navigation.models.NavigationParams
import com.evdanex.roadtravel.basiclibrary.permission.compose.GlobalPermissionOverlay
import com.evdanex.roadtravel.common.events.AppEvent
import com.evdanex.roadtravel.ui.activities.aichat.components.ChatHistoryContent
import com.evdanex.roadtravel.ui.activities.aichat.components.ChatInputBar
import com.evdanex.roadtravel.ui.activities.aichat.components.ChatListBottomSheet
import com.evdanex.roadtravel.ui.activities.aichat.components.InitChatContent
import com.evdanex.roadtravel.ui.activities.aichat.models.ReplyOption
import com.evdanex.roadtravel.ui.components.background.GradientBackground
import com.evdanex.roadtravel.ui.components.titlebar.IconSize
import com.evdanex.roadtravel.ui.components.titlebar.RightIconButton
import com.evdanex.roadtravel.ui.components.titlebar.TitleBar

import dagger.hilt.android.AndroidEntryPoint

/**
 * AI对话页面
 * 根据Intent传入的参数控制显示初始内容或对话历史
 */
@AndroidEntryPoint
class AIChatActivity : Hilt_AIChatActivity() {

    /**
     * Scoped to this activity through viewModels(), so the same instance and its flows outlive
     * configuration changes; onCreate, AIChatScreen and the callbacks all share this one instance.
     */
    private val viewModel: AIChatViewModel by viewModels()
    /**
     * Assigned in onCreate before any content is set, so the login button's lambda in AIChatScreen
     * can read it without hitting an uninitialized lateinit.
     */
    private lateinit var loginLauncher: ActivityResultLauncher<Intent>
    /**
     * Tag passed to every LogManager call in this class, including those inside the composables.
     */
    private val TAG = "AIChatActivity"

    /**
     * Order matters here: the result launcher must be registered during creation, the intent is
     * routed to the ViewModel before content is composed, and event observation starts last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 注册登录结果回调
        loginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                // Only RESULT_OK counts as a successful login; every other result code, including
                // a plain back press from the login screen, falls to the else branch.
                LogManager.d(TAG, "登录成功，重新建立WebSocket连接")
                // The ViewModel is told about the new login so it can reconnect; this activity
                // does not touch the connection itself.
                viewModel.onLoginSuccess()
            } else {
                // A cancelled or failed login changes nothing; the screen stays on the login
                // prompt because isLoggedIn is still false.
                LogManager.d(TAG, "登录取消或失败，resultCode: ${result.resultCode}")
            }
        }
        
        // 从Intent中获取参数
        val contextId = intent.getStringExtra("conversationId") ?: ""
        // A missing extra becomes an empty string, so every later check tests isNotEmpty rather
        // than null.
        LogManager.d(TAG, "AIChatActivity启动，conversationId: $contextId")
        
        // 获取inputPrompt参数
        val inputPrompt = intent.getStringExtra("inputPrompt") ?: ""
        // Same empty-string default as the conversation id; a blank prompt is treated exactly like
        // no prompt.
        LogManager.d(TAG, "AIChatActivity启动，inputPrompt: $inputPrompt")
        
        // 根据参数加载不同的内容
        if (contextId.isNotEmpty() && inputPrompt.isNotEmpty()) {
            // 同时有conversationId和inputPrompt，需要先设置对话ID，再处理输入提示
            viewModel.setConversationIdAndHandlePrompt(contextId, inputPrompt)
        } else if (contextId.isNotEmpty()) {
            // 有contextId，加载对话历史
            viewModel.setConversationId(contextId)
        } else if (inputPrompt.isNotEmpty()) {
            // 有inputPrompt，处理输入提示
            viewModel.handleInputPrompt(inputPrompt)
        }
        
        // 设置页面内容
        setupContent {
            // 使用全局渐变背景组件
            GradientBackground {
                // The chat screen is drawn on top of the shared gradient, and the permission
                // overlay below is a sibling placed after it, so it layers above the chat.
                AIChatScreen(viewModel = viewModel)
            }

            // 全局权限状态蒙版
            GlobalPermissionOverlay()
        }
        
        // Hands the ViewModel's uiEvents stream to observeEvents once the content is in place.
        observeEvents(viewModel.uiEvents)
    }

    /**
     * 处理AppEvent事件
     * 重写基类方法以处理AIChatActivity特有的绑定手机号事件
     */
    override fun handleAppEvent(event: AppEvent) {
        // Every AppEvent is logged before dispatch, including the ones handed on to the base
        // class.
        LogManager.d(TAG, "AIChatActivity收到AppEvent: $event")

        // Only ShowBindPhoneDialog gets special treatment here; every other event type goes to the
        // base implementation unchanged.
        when (event) {
            // 绑定手机号相关事件 - 只处理来自ChatWebSocket管理器的事件
            is AppEvent.ShowBindPhoneDialog -> {
                // The source and reason come from the event itself, so the log shows where a
                // bind-phone request came from even when it is dropped.
                LogManager.d(TAG, "AIChatActivity收到绑定手机号事件，来源: ${event.source}, 原因: ${event.reason}")
                // Exact string match: a ShowBindPhoneDialog from any other source is logged below
                // and not passed to the base class, so this activity does not react to it at all.
                if (event.source == "ChatWebSocket") {
                    // Reached only for events whose source is exactly "ChatWebSocket".
                    LogManager.d(TAG, "AIChatActivity处理来自ChatWebSocket的绑定手机号事件: ${event.reason}")
                    // The toast and dialog calls are wrapped so that a failure while showing them
                    // is logged instead of crashing event handling.
                    try {
                        // 显示提示信息
                        showToast("使用AI行程规划功能需要绑定手机号")
                        // 显示绑定手机号弹窗
                        showBindPhoneDialog(event.reason)
                        // Logged only when both the toast and the dialog call returned without
                        // throwing.
                        LogManager.d(TAG, "AIChatActivity绑定手机号弹窗显示成功")
                    } catch (e: Exception) {
                        // The exception is swallowed after logging, so the user simply sees no
                        // dialog.
                        LogManager.e(TAG, "AIChatActivity显示绑定手机号弹窗失败", e)
                    }
                } else {
                    // Events from other sources stop here, with no call to super.
                    LogManager.d(TAG, "AIChatActivity忽略来自${event.source}的绑定手机号事件")
                }
            }
            else -> {
                // 调用基类的事件处理逻辑
                super.handleAppEvent(event)
            }
        }
    }

    /**
     * 绑定手机号成功回调
     */
    override fun onBindPhoneSuccess(phone: String, result: com.evdanex.roadtravel.basiclibrary.network.models.ApiResponse<com.evdanex.roadtravel.common.models.SendPhoneCodeResponseData>) {
        // 调用父类逻辑
        super.onBindPhoneSuccess(phone, result)
        
        // 重新建立WebSocket连接并重发上一条消息
        LogManager.d(TAG, "绑定手机号成功: $phone，开始重建WebSocket连接并重发上一条消息")
        // Runs after the base class has finished its own success handling, so the reconnect and
        // resend start only once that part is done.
        viewModel.reconnectAndResendLastMessage()
    }

    /**
     * 覆盖finish方法以支持下拉退出动画
     */
    override fun finish() {
        // super.finish() comes first; both transition calls below then replace the default close
        // animation for this exit.
        super.finish()
        // Android 14 added overrideActivityTransition; older versions fall back to
        // overridePendingTransition, which must follow finish directly to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // OVERRIDE_TRANSITION_CLOSE applies the pair to closing: fade_in for the screen being
            // revealed, slide_down_out for this one leaving.
            overrideActivityTransition(
                OVERRIDE_TRANSITION_CLOSE,
                R.anim.fade_in,
                R.anim.slide_down_out
            )
        } else {
            // Same animation pair as the newer API, so both code paths look the same to the user.
            overridePendingTransition(R.anim.fade_in, R.anim.slide_down_out)
        }
    }

    /**
     * Collects every ViewModel flow as Compose state and picks one of three bodies: the login
     * prompt, the chat history, or the starter content. The bottom sheet for choosing a
     * conversation is drawn on top when its flag is set, whatever the login state.
     */
    @Composable
    fun AIChatScreen(
        viewModel: AIChatViewModel
    ) {
        // Only the first component of the login state is used; it decides between the login prompt
        // and the chat UI, and whether the input bar appears.
        val (isLoggedIn) = rememberLoginState()
        // Context used to build the login Intent inside the onLogin lambda.
        val context = LocalContext.current

        // 状态收集
        val conversationId by viewModel.conversationId.collectAsStateWithLifecycle()
        // collectAsStateWithLifecycle stops collecting while the screen is below STARTED and
        // resumes with the latest value, so no update is missed when it comes back.
        val initChatState by viewModel.initChatState.collectAsStateWithLifecycle()
        // History state for ChatHistoryContent; passed through unchanged.
        val chatHistoryState by viewModel.chatHistoryState.collectAsStateWithLifecycle()
        // Read only by the logging effect below; the UI itself does not branch on it.
        val connectionState by viewModel.connectionState.collectAsStateWithLifecycle()
        // Non-empty streaming messages alone are enough to switch the body from the starter view
        // to the history view.
        val streamingMessages by viewModel.streamingMessages.collectAsStateWithLifecycle()
        // Drives ChatHistoryContent and the stop-versus-send mode of the input bar through
        // isGenerating.
        val isStreaming by viewModel.isStreaming.collectAsStateWithLifecycle()
        // A true value also selects the history view, even before any message exists.
        val isThinking by viewModel.isThinking.collectAsStateWithLifecycle() // 思考状态
        // Messages the user has sent; one entry is enough to leave the starter view.
        val userMessages by viewModel.userMessages.collectAsStateWithLifecycle()
        
        // 思考阶段与思考内容展开状态
        val isThinkingPhase by viewModel.isThinkingPhase.collectAsStateWithLifecycle()
        // Expanded flags for thinking sections, toggled through onToggleThinkingContent by message
        // id.
        val thinkingContentExpanded by viewModel.thinkingContentExpanded.collectAsStateWithLifecycle()
        
        // 本地消息思考内容状态收集
        val localMessageThinkingData by viewModel.localMessageThinkingData.collectAsStateWithLifecycle()
        
        // 获取处理后的历史记录内容状态
        val processedHistoryContent by viewModel.processedHistoryContent.collectAsStateWithLifecycle()
        
        // 消息回复选项状态收集
        val localMessageReplyOptions by viewModel.localMessageReplyOptions.collectAsStateWithLifecycle()
        // 行程消息ID集合（本地消息转行程消息过程中）
        val itineraryMessageIds by viewModel.itineraryMessageIds.collectAsStateWithLifecycle()

        // 行程卡片状态（按requestId -> aiReqId）
        val itineraryAiReqIdByRequestId by viewModel.itineraryAiReqIdByRequestId.collectAsStateWithLifecycle()
        // Plan details keyed by aiReqId; ChatHistoryContent looks them up through the
        // requestId-to-aiReqId map above.
        val planDetailByAiReqId by viewModel.planDetailByAiReqId.collectAsStateWithLifecycle()
        // aiReqIds whose cards show the insufficient-balance state; clicks on those cards only
        // show a toast.
        val insufficientBalanceAiReqIds by viewModel.insufficientBalanceAiReqIds.collectAsStateWithLifecycle()
        
        // 会话列表状态收集
        val chatListState by viewModel.chatListState.collectAsStateWithLifecycle()
        // When true, the chat list sheet is drawn over the whole screen at the end of this
        // function.
        val showChatListBottomSheet by viewModel.showChatListBottomSheet.collectAsStateWithLifecycle()

        // 输入框文本状态
        var inputText by remember { mutableStateOf("") }

        // 观察conversationId变化
        LaunchedEffect(conversationId) {
            // Keyed on the id, so the effect restarts and logs once for the first value and again
            // each time the id changes.
            LogManager.d(TAG, "对话ID已更新: $conversationId")
        }

        // 观察连接状态变化
        LaunchedEffect(connectionState) {
            // Logs each distinct connection state the same way; repeated equal values do not
            // relaunch the effect.
            LogManager.d(TAG, "WebSocket连接状态: $connectionState")
        }

        // 切换思考内容展开状态
        val onToggleThinkingContent: (String) -> Unit = remember {
            { messageId: String ->
                viewModel.toggleThinkingContentExpanded(messageId)
            }
        }

        // 点击回复选项，直接发送消息
        val onSelectReplyOption: (ReplyOption) -> Unit = remember {
            { replyOption: ReplyOption ->
                viewModel.sendChatMessage(replyOption.text)
            }
        }

        // 收藏/取消收藏
        val onToggleItineraryCollect: (String, Int?, Boolean) -> Unit = remember {
            { aiReqId: String, planId: Int?, isCollected: Boolean ->
                if (isCollected) {
                    // 已收藏，执行取消收藏
                    viewModel.unCollectPlan(planId ?: 0)
                } else {
                    // 未收藏，执行收藏
                    viewModel.collectPlan(aiReqId)
                }
            }
        }

        // 查看详情（跳转到PlanDetailsActivity）
        val onViewItineraryDetail: (String) -> Unit = remember {
            { aiReqId: String ->
                LogManager.d(TAG, "查看详情点击，aiReqid: $aiReqId")
                // 使用导航框架跳转到PlanDetailsActivity
                val params = NavigationParams.builder()
                    .putString("ai_reqid", aiReqId)
                    .build()
                // The aiReqId travels under the "ai_reqid" key; the navigation helper starts the
                // plan details screen with these params.
                this@AIChatActivity.navigateTo(NavigationConstants.ActivityClasses.PLAN_DETAILS, params)
            }
        }

        // 刷新数据重试回调
        val onRefreshData: () -> Unit = remember {
            { viewModel.refreshChatData() }
        }

        // 获取当前视图和窗口控制器
        val view = LocalView.current

        // 设置状态栏样式
        SideEffect {
            // SideEffect runs after every successful recomposition, so edge-to-edge drawing and
            // the status bar icon style are applied again each time the screen recomposes.
            val window = (view.context as AIChatActivity).window
            // 启用edge-to-edge
            WindowCompat.setDecorFitsSystemWindows(window, false)
            // 设置深色状态栏图标（适合浅色背景）
            val windowInsetsController = WindowCompat.getInsetsController(window, view)
            // true asks for dark status bar icons, which stay readable on the light gradient.
            windowInsetsController.isAppearanceLightStatusBars = true
        }

        // Outer box so the chat list sheet, added last, is stacked above the whole Scaffold.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // Status and navigation bar insets are not applied here; the Scaffold's innerPadding
            // and smartImePadding below handle spacing instead.
            EdgeToEdgeContent(
                includeStatusBars = false,
                includeNavigationBars = false
            ) {
                // Transparent container so the gradient drawn by GradientBackground shows through.
                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                    containerColor = Color.Transparent
                ) { innerPadding ->
                    Column(
                        modifier = Modifier
                            .padding(innerPadding)
                            .smartImePadding(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // 顶部标题栏 - 使用通用TitleBar组件
                        TitleBar(
                            title = "行程规划",
                            leftIconRes = R.drawable.chat_title_left,
                            rightIconButtons = listOf(
                                RightIconButton(
                                    drawableRes = R.drawable.xinduihua,
                                    onClick = {
                                        viewModel.handleNewConversation()
                                    }
                                ),
                                RightIconButton(
                                    drawableRes = R.drawable.chat_history,
                                    onClick = {
                                        // 处理对话记录
                                        viewModel.handleChatHistory()
                                    }
                                ),
                                RightIconButton(
                                    drawableRes = R.drawable.close,
                                    size = IconSize(24.dp),
                                    onClick = {
                                        // 使用 OnBackPressedDispatcher 处理返回事件
                                        onBackPressedDispatcher.onBackPressed()
                                    }
                                ),
                            ),
                            containerColor = Color.Transparent,
                            contentColor = Color(0xFF1990FF),
                            leftIconSize = IconSize(30.dp, 15.dp),
                            statusBarInset = false
                        )

                        // 中间内容区域 - 根据页面类型切换显示内容
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth(),
                            contentAlignment = Alignment.Center
                        ) {
                            // Logged-out users see only the login prompt, and the disclaimer and
                            // input bar further down are skipped too.
                            if (!isLoggedIn) {
                                // 未登录状态，显示登录提示
                                LoginPromptContent(
                                    onLogin = {
                                        // 跳转到登录页面
                                        try {
                                            // The login activity class comes from the shared
                                            // navigation constants rather than a direct import.
                                            val loginClass = NavigationConstants.ActivityClasses.LOGIN
                                            // The three extras mark this chat screen as the source
                                            // and return target of the login flow.
                                            val loginIntent = Intent(context, loginClass).apply {
                                                putExtra("from", "ai_chat")
                                                putExtra("action", "login")
                                                // "returnTo" names this screen; the result itself
                                                // arrives through loginLauncher, not through this
                                                // extra.
                                                putExtra("returnTo", "ai_chat")
                                            }
                                            
                                            // 使用launcher跳转，这样登录成功后可以收到回调
                                            loginLauncher.launch(loginIntent)
                                            // Logged only after launch returns without throwing.
                                            LogManager.d(TAG, "使用launcher跳转到登录页面")
                                        } catch (e: Exception) {
                                            // Any failure while building or launching the Intent
                                            // ends here instead of crashing the screen.
                                            LogManager.e(TAG, "跳转到登录页面失败", e)
                                            // The user gets a retry hint; nothing else changes, so
                                            // tapping the button again runs the same path.
                                            showToast("跳转失败，请重试")
                                        }
                                    }
                                )
                            } else {
                                // Any one condition is enough. For example, an empty
                                // conversationId with one entry in userMessages still shows the
                                // history, so the starter view disappears as soon as there is
                                // activity.
                                if (conversationId.isNotEmpty() || userMessages.isNotEmpty() || streamingMessages.isNotEmpty() || isThinking) {
                                    // 显示对话历史页面
                                    ChatHistoryContent(
                                        chatHistoryState = chatHistoryState,
                                        streamingMessages = streamingMessages,
                                        isStreaming = isStreaming,
                                        userMessages = userMessages,
                                        isThinking = isThinking, // 传递思考状态
                                        isThinkingPhase = isThinkingPhase, // 传递思考阶段状态
                                        thinkingExpanded = thinkingContentExpanded, // 传递思考内容展开状态
                                        thinkingData = localMessageThinkingData, // 传递本地消息思考数据
                                        processedHistoryContent = processedHistoryContent, // 传递处理后的历史记录内容
                                        onToggleThinkingContent = onToggleThinkingContent,
                                        onReply = onSelectReplyOption,
                                        // 传入回复选项数据
                                        replyOptions = localMessageReplyOptions,
                                        // 传入行程消息ID集合
                                        itineraryMessageIds = itineraryMessageIds,
                                        // 行程卡片与详情
                                        itineraryAiReqIdByRequestId = itineraryAiReqIdByRequestId,
                                        planDetails = planDetailByAiReqId,
                                        // 积分账户不足的展示
                                        insufficientBalanceAiReqIds = insufficientBalanceAiReqIds,
                                        onCollect = onToggleItineraryCollect,
                                        onViewDetail = onViewItineraryDetail,
                                        // 积分不足提示（显示toast）
                                        onInsufficientBalanceClick = {
                                            // 显示toast提示
                                            showToast("积分余额不足，暂时无法解锁")
                                        },
                                        onRetry = onRefreshData
                                    )
                                } else {
                                    // 显示初始内容页面
                                    InitChatContent(
                                        initChatState = initChatState,
                                        onStarterClick = { starterText ->
                                            // 发送文案
                                            viewModel.sendChatMessage(starterText)
                                        },
                                        // 刷新数据重试回调
                                        onRefreshData = { viewModel.refreshChatData() }
                                    )
                                }
                            }
                        }

                        // 仅在登录状态下显示内容由AI生成和输入框
                        if (isLoggedIn) {
                            // 内容由AI生成区域
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                // lineHeight equals fontSize to keep the line tight, and the 6dp
                                // offset moves the text down toward the input bar without changing
                                // the space its layout takes.
                                Text(
                                    text = "内容由AI生成，仅供参考",
                                    color = Color.Gray,
                                    fontSize = 12.sp,
                                    lineHeight = 12.sp,
                                    modifier = Modifier.offset(y = 6.dp)
                                )

                                // 底部输入栏 - 使用通用ChatInputBar组件
                                ChatInputBar(
                                    modifier = Modifier.padding(bottom = 6.dp),
                                    text = inputText,
                                    onTextChange = { inputText = it },
                                    onSendMessage = { message ->
                                        LogManager.d(TAG, "发送消息: $message")
                                        viewModel.sendChatMessage(message)
                                        inputText = "" // 发送后清空输入框
                                    },
                                    onVoiceInput = { voiceText ->
                                        LogManager.d(TAG, "语音输入: $voiceText")
                                        viewModel.sendChatMessage(voiceText)
                                    },
                                    onStopOutput = {
                                        LogManager.d(TAG, "停止流式输出")
                                        viewModel.stopStreaming()
                                    },
                                    placeholder = "给出您的旅行需求...",
                                    isGenerating = isStreaming
                                )
                            }
                        }
                    }
                }
            }
            
            // 会话列表底部面板
            if (showChatListBottomSheet) {
                // The current conversationId marks the selected row. Choosing a row, dismissing
                // the sheet and creating a new conversation are all left to the ViewModel, which
                // also owns the flag that shows this sheet.
                ChatListBottomSheet(
                    chatListState = chatListState,
                    currentSelectedContextId = conversationId,
                    onSelectConversation = { contextId, title ->
                        viewModel.selectConversation(contextId, title)
                    },
                    onDismiss = {
                        viewModel.hideChatListBottomSheet()
                    },
                    onCreateNewConversation = {
                        viewModel.handleNewConversation()
                    }
                )
            }
        }
    }

    /**
     * 登录提示内容组件
     * 未登录状态下显示
     */
    @Composable
    private fun LoginPromptContent(
        onLogin: () -> Unit
    ) {
        // Fills the body box and centres the two prompt texts above the button.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 提示文字
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Main prompt line, 18sp, in the darker of the two greys.
                Text(
                    text = "请登录后使用行程规划功能",
                    color = Color(0xFF333333),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center
                )

                // Secondary line in a lighter grey at 14sp, 8dp below the first because of
                // spacedBy.
                Text(
                    text = "登录后即可享受智能行程规划服务",
                    color = Color(0xFF666666),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center
                )
            }

            // 登录按钮
            Button(
                onClick = onLogin,
                modifier = Modifier
                    .width(280.dp)
                    .padding(horizontal = 16.dp, vertical = 16.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF1990FF), // 主题蓝色
                    contentColor = Color.White
                )
            ) {
                // Padding comes after width, so it is taken out of the 280dp: the visible button
                // is 280 − 2×16 = 248dp wide, with 16dp of space above and below.
                Text(text = "登录")
            }
        }
    }
}

/**
 * Label text for a login button, usable only inside a RowScope such as a Button's content slot.
 */
@Composable
private fun RowScope.LoginButtonLabel() {
    // 4dp vertical padding adds height around the 16sp label inside its row.
    Text(
        text = "立即登录",
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(vertical = 4.dp)
    )
}
