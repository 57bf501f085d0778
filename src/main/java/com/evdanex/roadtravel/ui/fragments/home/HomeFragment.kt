/*
 * Renders the home screen inside a fragment and routes prompt taps to the AI chat page, sending
 * users who are not logged in through a login page first. HomeFragment hosts the HomeScreen
 * composable and receives two callbacks from it: the HomeViewModel, which supplies the
 * conversation id, and each prompt tap. HomeScreen collects the view model's state, loading flag,
 * conversation id and one-shot events, and loads data on first entry. It shows HomeSkeletonContent
 * while loading and HomeActualContent afterwards. A prompt that waits for login is kept in
 * pendingPrompt and is saved and restored with the instance state, so it survives recreation while
 * the login page is open.
 */
package com.evdanex.roadtravel.ui.fragments.home

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import com.evdanex.roadtravel.R
import com.evdanex.roadtravel.basiclibrary.auth.wechat.WeChatUserManager
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseFragment
import com.evdanex.roadtravel.basiclibrary.navigation.core.NavigationConstants
import com.evdanex.roadtravel.basiclibrary.navigation.core.navigateTo
import com.evdanex.roadtravel.basiclibrary.navigation.core.navigateToAIChat
import com.evdanex.roadtravel.basiclibrary.navigation.models.NavigationParams
import com.evdanex.roadtravel.ui.activities.main.MainActivity
import com.evdanex.roadtravel.ui.activities.main.MainViewModel
import com.evdanex.roadtravel.ui.fragments.home.components.PlanListCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HomeFragment : BaseFragment() {
    
    // ViewModel引用，用于获取当前conversationId
    private var homeViewModel: HomeViewModel? = null
    
    // Activity Result API启动器，用于处理登录结果
    private lateinit var loginLauncher: ActivityResultLauncher<Intent>
    
    // 存储需要在登录后跳转的prompt
    private var pendingPrompt: String? = null
    
    /**
     * The launcher must be registered here, during creation, because the Activity Result API
     * rejects registration once the fragment is started. Its callback replays the saved prompt
     * only when login returns RESULT_OK. It clears pendingPrompt on every result, so a cancelled
     * login drops the prompt instead of replaying it later.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores a prompt that was waiting for login when the fragment was recreated; on a fresh
        // start the bundle is null and this stays null.
        pendingPrompt = savedInstanceState?.getString("pendingPrompt")
        
        // 注册Activity Result回调，处理登录结果
        loginLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // 登录成功，执行待处理的跳转
                pendingPrompt?.let { prompt ->
                    navigateToAIChatWithPrompt(prompt)
                }
            }
            // 清空待处理的prompt
            pendingPrompt = null
        }
    }
    
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Persists the waiting prompt so that the login result callback can still use it after the
        // fragment is recreated.
        outState.putString("pendingPrompt", pendingPrompt)
    }
    
    /**
     * Only onPromptClick and onViewModelReady are passed, so mainViewModel and onCityClick keep
     * their null defaults. As a result the city-sync block in HomeScreen is skipped and tapping
     * the title does nothing.
     */
    override fun setupContent(): @Composable () -> Unit = {
        HomeScreen(
            onPromptClick = { prompt ->
                handlePromptClick(prompt)
            },
            onViewModelReady = { viewModel ->
                homeViewModel = viewModel
            }
        )
    }
    
    /**
     * 处理提示词点击事件
     * 检查登录状态，未登录时保存prompt并跳转到登录页面，登录成功后回来继续跳转
     */
    private fun handlePromptClick(prompt: String) {
        // The login check runs in a coroutine on the main dispatcher, so the navigation and toast
        // calls that follow execute on the UI thread.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val weChatUserManager = WeChatUserManager.getInstance()
                val isLoggedIn = weChatUserManager.isWeChatLoggedIn()
                
                // A logged-in user goes straight to chat; otherwise the prompt is stashed before
                // the login page opens, so the result callback in onCreate can pick it up.
                if (isLoggedIn) {
                    navigateToAIChatWithPrompt(prompt)
                } else {
                    pendingPrompt = prompt
                    navigateToLogin()
                }
            } catch (e: Exception) {
                // Any failure in the login check or in navigation is logged and shown as a toast
                // rather than propagated.
                LogManager.e("HomeFragment", "处理提示词点击失败", e)
                showToast("操作失败，请重试")
            }
        }
    }
    
    /**
     * 跳转到登录页面 - 使用Activity Result API
     */
    private fun navigateToLogin() {
        try {
            // The extras tell the login page where the request came from and where it should lead.
            // The result itself comes back through loginLauncher, not through these extras.
            val intent = Intent(requireActivity(), NavigationConstants.ActivityClasses.LOGIN).apply {
                putExtra("from", "home_prompt")
                putExtra("action", "login")
                putExtra("returnTo", "ai_chat")
            }
            
            // 使用Activity Result API启动登录页面
            loginLauncher.launch(intent)
            
            LogManager.d("HomeFragment", "跳转到登录页面")
        } catch (e: Exception) {
            LogManager.e("HomeFragment", "跳转到登录页面失败", e)
            showToast("跳转失败，请重试")
        }
    }
    
    /**
     * 跳转到AI聊天页面并传递prompt和conversationId
     */
    private fun navigateToAIChatWithPrompt(prompt: String) {
        // Failures such as the fragment being detached, which makes requireActivity throw, end in
        // a log entry and a toast instead of a crash.
        try {
            val activity = requireActivity()
            
            // 获取当前的conversationId
            val currentConversationId = homeViewModel?.getCurrentConversationId() ?: ""
            
            // 构建导航参数
            val params = NavigationParams.builder()
                .putString("inputPrompt", prompt)
                .putString("conversationId", currentConversationId)
                .build()
            
            // 跳转到AI聊天页面
            activity.navigateToAIChat(params)
            
            LogManager.d("HomeFragment", "跳转到AI聊天页面，提示词: $prompt, conversationId: $currentConversationId")
        } catch (e: Exception) {
            LogManager.e("HomeFragment", "跳转到AI聊天页面失败", e)
            showToast("跳转失败，请重试")
        }
    }
    
}

/**
 * 首页Compose页面
 * 
 * 所有组件通过MVVM架构管理状态变化
 */
@Composable
fun HomeScreen(
    viewModel: HomeViewModel = hiltViewModel(),
    onCityClick: (() -> Unit)? = null,
    mainViewModel: MainViewModel? = null,
    onPromptClick: ((String) -> Unit)? = null,
    onViewModelReady: ((HomeViewModel) -> Unit)? = null
) {
    // The three flows are collected with lifecycle awareness, so collection pauses while the host
    // is below the started state.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val conversationId by viewModel.conversationId.collectAsStateWithLifecycle()
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
    
    // ViewModel就绪后通知外部
    LaunchedEffect(viewModel) {
        // Keyed on the view model, so the fragment receives the instance once per composition
        // entry, and again if a different view model is supplied.
        onViewModelReady?.invoke(viewModel)
    }
    
    // 使用SharedFlow处理一次性事件
    LaunchedEffect(viewModel) {
        // getContentIfNotHandled lets each event be consumed at most once, so a re-collected event
        // does not show its toast twice. Only ShowToast is acted on.
        viewModel.uiEvents.collect { event ->
            event.getContentIfNotHandled()?.let { uiEvent ->
                when (uiEvent) {
                    is com.evdanex.roadtravel.basiclibrary.mvvm.state.UiEvent.ShowToast -> {
                        android.widget.Toast.makeText(context, uiEvent.message, android.widget.Toast.LENGTH_SHORT).show()
                    }
                    else -> { /* 其他事件不处理 */ }
                }
            }
        }
    }
    
    // 首次进入时初始化数据
    LaunchedEffect(Unit) {
        // Whether to load is decided by the view model, not by this composable. When it reports
        // data as already initialized, the city and home-data loads are skipped entirely. The
        // initialized mark is set after both load calls have been issued.
        if (viewModel.shouldInitializeData()) {
            LogManager.d("HomeScreen", "首次进入，开始初始化")
            viewModel.loadInitCityName()
            viewModel.loadHomeData()
            viewModel.markDataAsInitialized()
        } else {
            LogManager.d("HomeScreen", "数据已初始化，跳过重复操作")
        }
    }
    
    // 监听MainViewModel的城市变化
    if (mainViewModel != null) {
        // This state is read only when a MainViewModel is passed in, so the effect below exists
        // only in that case.
        val mainUiState by mainViewModel.uiState.collectAsStateWithLifecycle()
        // 城市变化且不为空时才更新
        LaunchedEffect(mainUiState.cityName) {
            // The effect restarts on every change of the main city name. Blank names are ignored,
            // so the home city is never cleared by an empty value.
            if (mainUiState.cityName.isNotBlank()) {
                viewModel.updateCityName(mainUiState.cityName)
                LogManager.d("HomeScreen", "从MainViewModel同步城市：${mainUiState.cityName}")
            }
        }
    }

    // 使用verticalScroll支持滚动
    val scrollState = rememberScrollState()
    
    // 使用Box布局，顶部标题栏+底部内容
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // 垂直布局：标题栏 + 内容
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            // 使用TitleBar组件
            val currentCityName = (state as? com.evdanex.roadtravel.basiclibrary.mvvm.state.UiState.Success)?.data?.cityName ?: "上海市"
            // Remembering the wrapper keyed on onCityClick gives TitleBar the same lambda instance
            // across recompositions, so it is not treated as a new parameter.
            val stableCityClickHandler: () -> Unit = remember(onCityClick) { { onCityClick?.invoke() } }
            com.evdanex.roadtravel.ui.components.titlebar.TitleBar(
                title = currentCityName,
                titleLeftIconRes = R.mipmap.ic_location,      // 城市前面的定位图标
                titleRightIconRes = R.mipmap.ic_change_city,     // 左下角的更换图标
                onTitleClick = stableCityClickHandler,
                titleLeftIconSize = com.evdanex.roadtravel.ui.components.titlebar.IconSize(18.dp),      // 定位图标尺寸
                titleRightIconSize = com.evdanex.roadtravel.ui.components.titlebar.IconSize(12.dp), // 更换图标尺寸
                containerColor = Color.Transparent,
                contentColor = Color(0xFF1A1A1F)
            )
            
            // 内容区域
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.spacedBy(0.dp)
            ) {
            
            // 根据加载状态决定显示骨架屏还是实际内容
            if (isLoading) {
                // 显示骨架屏
                HomeSkeletonContent()
            } else {
                // 显示实际内容
                HomeActualContent(state, viewModel, context, conversationId, onPromptClick)
            }
            }
        }
    }
}

/**
 * 骨架屏内容
 */
@Composable
fun HomeSkeletonContent() {
    // The gaps mirror HomeActualContent: 12 dp before the tags and 16 dp before each later block.
    // This keeps the layout from shifting when loading ends.
    Spacer(Modifier.height(12.dp))
    
    // 热门标签骨架屏
    com.evdanex.roadtravel.ui.fragments.home.components.HotTagsListSkeleton()
    
    Spacer(Modifier.height(16.dp))
    
    // 计划列表骨架屏
    com.evdanex.roadtravel.ui.fragments.home.components.PlanListCardSkeleton(
        modifier = Modifier.padding(horizontal = 16.dp)
    )
    
    Spacer(Modifier.height(16.dp))
    
    // Banner轮播骨架屏
    com.evdanex.roadtravel.ui.fragments.home.components.BannerCarouselSkeleton(
        modifier = Modifier.padding(horizontal = 16.dp)
    )
    
    Spacer(Modifier.height(16.dp))
    
    // 提示列表骨架屏
    com.evdanex.roadtravel.ui.fragments.home.components.PromptsListSkeleton(
        modifier = Modifier.padding(horizontal = 16.dp)
    )
}

/**
 * 实际内容
 */
@Composable
fun HomeActualContent(
    uiState: com.evdanex.roadtravel.basiclibrary.mvvm.state.UiState<HomeUiState>,
    viewModel: HomeViewModel,
    context: android.content.Context,
    conversationId: String,
    onPromptClick: ((String) -> Unit)? = null
) {
    // Only the Success state draws anything. Loading and error states leave the scroll column
    // empty apart from the skeleton shown elsewhere.
    if (uiState is com.evdanex.roadtravel.basiclibrary.mvvm.state.UiState.Success) {
        // A smart-cast alias; data.data is the HomeUiState carried by the Success state.
        val data = uiState

        // 热门标签列表
        data.data.homeData?.hotTags?.takeIf { it.isNotEmpty() }?.let { hotTags ->
            Spacer(Modifier.height(12.dp))
            // Remembered on the view model, so HotTagsList gets a stable selection callback. A tap
            // on tag 2 calls selectTag(2), and the new selectedTagIndex arrives through uiState.
            val stableSelectHandler = remember(viewModel) { { index: Int -> viewModel.selectTag(index) } }
            com.evdanex.roadtravel.ui.fragments.home.components.HotTagsList(
                hotTags = hotTags,
                selectedIndex = data.data.selectedTagIndex,
                onSelect = stableSelectHandler
            )

            // 计划列表卡片
            data.data.plansData?.takeIf { it.list.isNotEmpty() }?.let { plansData ->
                Spacer(Modifier.height(16.dp))
                // A placeholder action: it only logs and shows an "in development" toast.
                val stableViewMoreHandler = remember(context) { 
                    { 
                        com.evdanex.roadtravel.basiclibrary.logger.LogManager.d("HomeScreen %s", "点击查看更多")
                        android.widget.Toast.makeText(context, "功能开发中...", android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
                // The plan item arrives as the lambda argument, so only context needs to be a key.
                // Plans with a blank aiReqid are logged as a warning and never navigate.
                val stablePlanClickHandler = remember(context) {
                    { planItem: com.evdanex.roadtravel.ui.fragments.home.models.PlanItem ->
                        // 跳转到计划详情页
                        if (planItem.aiReqid.isNotBlank()) {
                            val aiReqid = planItem.aiReqid
                            val planId = planItem.planId
                            try {
                                // Navigation needs a ComponentActivity. If the composition context
                                // is something else, the tap is only logged.
                                val activity = context as? androidx.activity.ComponentActivity
                                if (activity != null) {
                                    val params = com.evdanex.roadtravel.basiclibrary.navigation.models.NavigationParams.builder()
                                        .putInt("plan_id", planId)
                                        .putString("ai_reqid", aiReqid)
                                        .build()
                                    activity.navigateTo(
                                        com.evdanex.roadtravel.basiclibrary.navigation.core.NavigationConstants.ActivityClasses.PLAN_DETAILS,
                                        params
                                    )
                                } else {
                                    com.evdanex.roadtravel.basiclibrary.logger.LogManager.e("HomeScreen %s", "无法获取ComponentActivity")
                                }
                            } catch (e: Exception) {
                                com.evdanex.roadtravel.basiclibrary.logger.LogManager.e("HomeScreen %s", "跳转失败", e)
                            }
                        } else {
                            com.evdanex.roadtravel.basiclibrary.logger.LogManager.w("HomeScreen %s", "无效的ai_reqid: ${planItem.aiReqid}")
                        }
                    }
                }
                // The toggle is launched in the view model's scope, so it keeps running even if
                // this composable leaves composition. The updated favorite state is expected to
                // come back through uiState.
                val stableFavoriteHandler: (com.evdanex.roadtravel.ui.fragments.home.models.PlanItem) -> Unit = remember(viewModel) { { planItem -> viewModel.viewModelScope.launch { viewModel.togglePlanFavorite(planItem) } } }
                // The plans card sits inside the hot-tags block because its tab title indexes
                // hotTags. For example, with three tags and selectedTagIndex 1, the title is the
                // second tag. An index outside the list would throw here.
                PlanListCard(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    cityName = data.data.cityName,
                    tabTitle = hotTags[data.data.selectedTagIndex],
                    tabColor = plansData.color,
                    dataList = plansData.list,
                    onViewMore = stableViewMoreHandler,
                    onPlanClick = stablePlanClickHandler,
                    onFavoriteClick = stableFavoriteHandler
                )
            }
        }

        // Banner轮播组件
        data.data.homeData?.banners?.takeIf { it.isNotEmpty() }?.let { banners ->
            Spacer(Modifier.height(16.dp))
            // It has no keys, so it is created once. A banner tap only logs the title and link and
            // opens nothing.
            val stableBannerClickHandler = remember { 
                { banner: com.evdanex.roadtravel.ui.fragments.home.models.Banner ->
                    // Banner点击处理：仅记录日志
                    com.evdanex.roadtravel.basiclibrary.logger.LogManager.d("HomeScreen %s", "点击Banner: ${banner.title}, 链接: ${banner.link}")
                }
            }
            com.evdanex.roadtravel.ui.fragments.home.components.BannerCarousel(
                banners = banners,
                modifier = Modifier.padding(horizontal = 16.dp),
                onBannerClick = stableBannerClickHandler
            )
        }

        // 提示列表
        data.data.homeData?.prompts?.takeIf { it.isNotEmpty() }?.let { prompts ->
            Spacer(Modifier.height(16.dp))
            // The handler is rebuilt whenever the callback, the conversation id or the context
            // changes. This way the fallback path always sends the latest conversationId.
            val stablePromptHandler = remember(onPromptClick, conversationId, context) {
                { prompt: String ->
                    com.evdanex.roadtravel.basiclibrary.logger.LogManager.d("HomeScreen %s", "点击提示: $prompt")
                    
                    // 如果有外部传入的跳转处理器，使用它；否则本地处理
                    if (onPromptClick != null) {
                        // Inside HomeFragment this branch is taken, so the fragment's login check
                        // runs before chat opens.
                        com.evdanex.roadtravel.basiclibrary.logger.LogManager.d("使用跳转处理器进行处理")
                        onPromptClick.invoke(prompt)
                    } else {
                        // The fallback skips the login check and requires the context to be a
                        // MainActivity; any other host makes the cast throw.
                        com.evdanex.roadtravel.basiclibrary.logger.LogManager.d("使用兜底策略进行处理")
                        // 兜底策略：使用导航工具类跳转到AI聊天页面
                        val params = com.evdanex.roadtravel.basiclibrary.navigation.models.NavigationParams.builder()
                            .putString("inputPrompt", prompt)
                            .putString("conversationId", conversationId)
                            .build()
                        
                        (context as MainActivity).navigateToAIChat(params)
                    }
                }
            }
            // The list is drawn only when the prompts are non-empty; each tap calls
            // stablePromptHandler with the prompt text.
            com.evdanex.roadtravel.ui.fragments.home.components.PromptsList(
                prompts = prompts,
                modifier = Modifier.padding(horizontal = 16.dp),
                onPromptClick = stablePromptHandler
            )
        }
    }
}
