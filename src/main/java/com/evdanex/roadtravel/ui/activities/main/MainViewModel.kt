/*
 * Runs the main screen's state: which bottom tab is selected, one-time navigation events, the
 * privacy-agreement gate and the saved conversation and city data. The selected tab is stored
 * twice, in its own StateFlow and as the route in MainUiState.currentPage, and every tab change
 * goes through safeUpdateNavigationState so the two stay in step. The init network call runs only
 * once the user has agreed to the privacy policy, either at startup or later through
 * setPrivacyPolicyAgreed(true). Back presses on the home tab use a 5-second double-press window to
 * exit; on any other tab they return to home.
 */
package com.evdanex.roadtravel.ui.activities.main

import android.content.Context

import androidx.lifecycle.viewModelScope

import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreManager
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.basiclibrary.datastore.model.CommonPreferenceKeys
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseViewModel
import com.evdanex.roadtravel.basiclibrary.mvvm.extensions.safeLaunch
import com.evdanex.roadtravel.basiclibrary.network.NetworkManager
import com.evdanex.roadtravel.basiclibrary.network.cache.CacheWarmupManager
import com.evdanex.roadtravel.common.events.AppEvent
import com.evdanex.roadtravel.common.events.AppEventBus
import com.evdanex.roadtravel.ui.activities.city.models.CityItemData

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn

/**
 * 主页ViewModel
 *
 * 负责管理：
 * - 底部导航状态
 * - 用户交互事件处理
 * - 数据流管理
 */
class MainViewModel @Inject constructor(
    @param:ApplicationContext private val context: Context,
) : BaseViewModel<MainUiState>() {

    companion object {
        private const val TAG = "MainViewModel %s"

        // 返回键退出时间间隔阈值（毫秒）
        private const val BACK_PRESS_INTERVAL = 5000L
    }

    // 返回键退出时间记录
    private var lastBackPressTime = 0L

    /**
     * Built once from the application context when the view model is created; only loadInitData
     * uses it.
     */
    private val apiService =
        NetworkManager.getApiService(context)
    private val dataStoreRepository = DataStoreRepository.getInstance()

    // 选中的底部导航项（独立管理，不依赖BaseViewModel）
    private val _selectedBottomNavItem = MutableStateFlow(BottomNavItem.HOME)
    /**
     * Kept apart from MainUiState so that validateNavigationState can compare the two copies of
     * the selected tab.
     */
    val selectedBottomNavItem: StateFlow<BottomNavItem> = _selectedBottomNavItem.asStateFlow()

    /**
     * 对话ID状态流
     */
    val conversationId: StateFlow<String> = dataStoreRepository.getConversionIDFlow()
        .stateIn(
            scope = viewModelScope,
            // 没有订阅者5秒后停止监听
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = ""
        )

    /**
     * 获取当前对话ID（同步版本）
     */
    fun getCurrentConversationId(): String {
        // Reads the value without suspending, so it returns "" until a subscriber has started the
        // stateIn collection and the repository flow has emitted.
        return conversationId.value
    }

    // 导航事件（使用Channel）
    private val _tabNavigationEvents = Channel<NavigationEvent>(Channel.BUFFERED)
    /**
     * With receiveAsFlow, each event goes to exactly one collector. The buffered channel lets send
     * return at once until the buffer fills.
     */
    val tabNavigationEvents: Flow<NavigationEvent> = _tabNavigationEvents.receiveAsFlow()

    /**
     * Three states: null means the first DataStore read has not finished yet, so the UI can tell
     * "unknown" apart from "not agreed".
     */
    private val _isPrivacyPolicyAgreed = MutableStateFlow<Boolean?>(null) // null表示未加载完成
    val isPrivacyPolicyAgreed: StateFlow<Boolean?> = _isPrivacyPolicyAgreed.asStateFlow()

    /**
     * 隐私政策状态是否已从DataStore加载完成
     */
    private val _isPrivacyPolicyStateInitialized = MutableStateFlow(false)
    val isPrivacyPolicyStateInitialized: StateFlow<Boolean> =
        _isPrivacyPolicyStateInitialized.asStateFlow()

    /**
     * 初始化隐私政策状态
     * 从DataStore读取已保存的状态
     */
    private fun initPrivacyPolicyState() {
        // The collect never finishes while the flow is active, so this coroutine lives as long as
        // viewModelScope. It reads once to set the initial value, then follows every later
        // DataStore change.
        safeLaunch {
            // 从DataStore读取初始状态
            val agreedState = dataStoreRepository.isPrivacyPolicyAgreed()
            // 设置StateFlow初始值
            _isPrivacyPolicyAgreed.value = agreedState
            // 标记已完成初始化
            _isPrivacyPolicyStateInitialized.value = true

            LogManager.d(TAG, "隐私政策状态初始化: $agreedState")

            // 监听DataStore变化，保持同步
            dataStoreRepository.getPrivacyPolicyAgreedFlow().collect { newState ->
                LogManager.d(TAG, "隐私政策状态从DataStore更新: $newState")
                _isPrivacyPolicyAgreed.value = newState
            }
        }
    }

    /**
     * Both calls only launch coroutines. initializeApp reads the agreement again on its own, so it
     * does not wait for initPrivacyPolicyState to finish.
     */
    init {
        LogManager.d(TAG, "MainViewModel启动")

        // 首先初始化隐私政策状态
        initPrivacyPolicyState()

        // 初始化应用数据
        initializeApp()
    }

    override fun createInitialState(): MainUiState {
        return MainUiState() // 所有参数使用默认值
    }

    /**
     * 初始化应用
     */
    private fun initializeApp() {
        safeLaunch {
            // 检查隐私政策同意状态
            val privacyAgreed = dataStoreRepository.isPrivacyPolicyAgreed()

            // If the user has not agreed, no network request is made here; the request is made
            // later from setPrivacyPolicyAgreed(true).
            if (privacyAgreed) {
                // 只有同意隐私政策后才进行网络请求和初始化
                loadInitData()
                // 更新UI状态
                updateState {
                    copy(
                        lastAction = "应用初始化完成"
                    )
                }
                LogManager.d(TAG, "主页应用初始化完成")
            } else {
                // 未同意隐私政策，只设置基本状态
                updateState {
                    copy(
                        lastAction = "等待用户同意隐私政策"
                    )
                }
                LogManager.d(TAG, "等待用户同意隐私政策，跳过网络请求")
            }
        }
        // Called outside the agreement check, so the saved conversation id is read whether or not
        // the user has agreed.
        getLastConversionId()
    }

    //获取最近一次的对话的conversationId
    fun getLastConversionId() {
        // The id read here only goes into lastAction and the log; the conversationId StateFlow
        // comes from the repository's own flow.
        safeLaunch {
            val conversionId = dataStoreRepository.getConversionID()
            updateState {
                copy(
                    lastAction = "获取最近一次的对话Id: $conversionId"
                )
            }
            LogManager.d(TAG, "获取到最近一次的对话Id: $conversionId")
        }
    }

    /**
     * 统一的导航事件发送方法
     */
    private fun emitNavigationEvent(event: NavigationEvent) {
        // Launched so callers stay synchronous; send suspends only while the channel buffer is
        // full.
        safeLaunch {
            _tabNavigationEvents.send(event)
        }
    }


    /**
     * 验证当前导航状态是否一致
     * @param expectedTab 期望的Tab
     * @return true如果状态一致，false如果不一致
     */
    private fun validateNavigationState(expectedTab: BottomNavItem): Boolean {
        val currentTab = _selectedBottomNavItem.value
        val currentRoute = currentState.currentPage
        // The state counts as consistent only when both the tab flow and currentPage match the
        // expected tab and its route.
        val isConsistent = currentTab == expectedTab && currentRoute == expectedTab.route

        if (!isConsistent) {
            LogManager.w(
                TAG,
                "导航状态不一致 - 当前Tab: ${currentTab.title}, 期望Tab: ${expectedTab.title}, " +
                        "当前页面: $currentRoute"
            )
        }

        return isConsistent
    }

    /**
     * 导航状态更新方法
     * 同时更新Tab状态和页面状态
     */
    private fun safeUpdateNavigationState(newTab: BottomNavItem, statusMessage: String) {
        // 检查是否需要更新
        if (_selectedBottomNavItem.value == newTab) {
            // A request for the tab that is already selected returns here, leaving lastAction and
            // both tab states unchanged.
            return
        }

        // 记录更新前的状态
        val beforeTab = _selectedBottomNavItem.value

        // 1. 更新独立的Tab状态
        _selectedBottomNavItem.value = newTab

        // 2. 更新BaseViewModel的状态
        updateState {
            copy(
                currentPage = newTab.route,
                lastAction = statusMessage
            )
        }

        // 3. 验证状态更新是否成功
        if (validateNavigationState(newTab)) {
            LogManager.d(
                TAG,
                "导航状态更新成功: ${beforeTab.title} -> ${newTab.title} ($statusMessage)"
            )
        } else {
            LogManager.e(
                TAG,
                "导航状态更新失败: ${beforeTab.title} -> ${newTab.title} ($statusMessage)"
            )
        }
    }

    /**
     * 强制更新导航状态（用于外部状态同步）
     */
    internal fun syncNavigationState(item: BottomNavItem) {
        // 只有当目标Tab与当前Tab不同时才更新
        if (_selectedBottomNavItem.value != item) {
            // Unlike the back-press path, this sends no navigation event; it only brings the state
            // in line with a tab change the UI has already made.
            safeUpdateNavigationState(
                newTab = item,
                statusMessage = "外部导航状态同步到${item.title}页面"
            )
        }
    }

    /**
     * 底部导航项选择
     */
    fun selectBottomNavItem(item: BottomNavItem) {
        if (_selectedBottomNavItem.value != item) {
            safeUpdateNavigationState(
                newTab = item,
                statusMessage = "用户选择${item.title}页面"
            )

            LogManager.d(TAG, "切换到页面: ${item.title}")
        }
    }

    /**
     * 返回键处理：首页双击退出，其他页面返回首页
     * @return true表示已处理，false表示未处理
     */
    fun handleBackPressed(): Boolean {
        val currentTab = _selectedBottomNavItem.value

        // Example: lastBackPressTime starts at 0, so the first press at time 10000 gives 10000 ≥
        // 5000. That press records 10000, sends ShowExitToast and returns true. A second press at
        // 13000 gives 3000 < 5000, so it sends ExitApp and returns false, leaving the back press
        // to the caller.
        return when (currentTab) {
            BottomNavItem.HOME -> {
                // 首页返回键处理：双击退出逻辑
                val currentTime = System.currentTimeMillis()

                // lastBackPressTime is not reset after an exit event, so another press within the
                // same 5 seconds sends ExitApp again.
                if (currentTime - lastBackPressTime < BACK_PRESS_INTERVAL) {
                    // 第二次按下，发送退出事件
                    LogManager.d(TAG, "用户确认退出应用")
                    emitNavigationEvent(NavigationEvent.ExitApp)
                    false
                } else {
                    // 第一次按下，发送退出提示事件
                    lastBackPressTime = currentTime
                    emitNavigationEvent(NavigationEvent.ShowExitToast)
                    LogManager.d(TAG, "显示退出提示")
                    true
                }
            }

            else -> {
                // 其他Tab页面，返回首页
                safeUpdateNavigationState(
                    newTab = BottomNavItem.HOME,
                    statusMessage = "返回键导航到${BottomNavItem.HOME.title}页面"
                )
                // State is updated first; this event then tells the UI to actually switch to the
                // home tab.
                emitNavigationEvent(NavigationEvent.NavigateToTab(BottomNavItem.HOME))
                true
            }
        }
    }

    /**
     * 加载初始化数据
     */
    fun loadInitData() {
        safeLaunch {
            LogManager.d(TAG, "开始加载初始化数据")
            // Loading is switched on before the try block, and the finally block switches it off
            // on every path: success, a failed response or an exception.
            setLoading(true)

            try {
                val response = apiService.getInit()
                // A failed response is only recorded in lastAction and the log; only a thrown
                // exception reaches showError.
                if (!response.isSuccess()) {
                    val msg = response.msg
                    updateState {
                        copy(lastAction = "初始化数据加载失败: $msg")
                    }
                    LogManager.e(TAG, "初始化数据加载失败: $msg")

                } else {
                    // If this throws, the catch block below handles it like any other exception.
                    val initModel = response.getDataOrThrow()
                    // 保存初始化数据到DataStore
                    dataStoreRepository.saveInitData(initModel)

                    // 更新UI状态
                    updateState {
                        copy(
                            isPageLoading = false,
                            lastAction = "初始化数据加载成功"
                        )
                    }
                    LogManager.d(TAG, "初始化数据加载成功: ${initModel.zoneName}")
                }
            } catch (e: Exception) {
                // If the exception has no message, the fallback text is used in both lastAction
                // and the error shown to the user.
                val message = e.message ?: "未知错误"
                updateState {
                    copy(lastAction = "初始化数据加载异常: $message")
                }
                LogManager.e(TAG, "初始化数据加载异常", e)
                showError("初始化失败: $message")
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * 设置对话ID
     */
    fun setConversationId(id: String) {
        safeLaunch {
            dataStoreRepository.setConversionID(id)
            updateState {
                copy(
                    lastAction = "设置对话ID: $id"
                )
            }
            LogManager.d(TAG, "设置对话ID: $id")
        }
    }

    /**
     * 设置隐私政策同意状态
     */
    fun setPrivacyPolicyAgreed(agreed: Boolean) {
        // The StateFlow is set before the DataStore write so the UI reacts at once. The collector
        // in initPrivacyPolicyState later receives the stored value, which matches this one.
        // Passing false only stores the value and does not undo any earlier initialisation.
        safeLaunch {
            LogManager.d(TAG, "开始设置隐私政策同意状态: $agreed")

            // 先更新StateFlow，立即生效
            _isPrivacyPolicyAgreed.value = agreed
            LogManager.d(TAG, "StateFlow立即更新为: $agreed")

            // 再保存到DataStore
            dataStoreRepository.setPrivacyPolicyAgreed(agreed)
            LogManager.d(TAG, "DataStore保存完成，当前StateFlow值: ${isPrivacyPolicyAgreed.value}")

            // 更新BaseViewModel状态
            updateState {
                copy(
                    lastAction = "隐私政策同意状态设置为: $agreed"
                )
            }
            LogManager.d(TAG, "隐私政策同意状态设置为: $agreed")

            // 隐私政策同意后才进行网络请求和初始化
            if (agreed) {
                // 开始加载初始数据
                loadInitData()
                // 开始缓存预热
                CacheWarmupManager.startWarmupForced(context)
                updateState {
                    copy(
                        lastAction = "用户同意隐私政策，开始应用初始化和缓存预热"
                    )
                }
                LogManager.d(TAG, "用户同意隐私政策，开始应用初始化和缓存预热")
            }
        }
    }

    /**
     * 更新选择的城市并持久化到DataStore
     * @param city 选中的城市数据
     */
    fun updateSelectedCity(city: CityItemData) {
        // All keys are written in one batchOperation. The city's id, name, lat and lng are also
        // copied into the INIT_ZONE keys so the init zone follows the user's choice. The UI state
        // and the event are updated only after the batch completes; if an exception is thrown, it
        // is only logged.
        safeLaunch {
            try {
                // 保存城市信息到DataStore
                DataStoreManager.batchOperation { preferences ->
                    // 保存城市基本信息
                    preferences.set(CommonPreferenceKeys.SELECTED_CITY_ID.key, city.id)
                    preferences.set(CommonPreferenceKeys.SELECTED_CITY_NAME.key, city.name)
                    preferences.set(CommonPreferenceKeys.SELECTED_CITY_PINYIN.key, city.pinyin)
                    // 保存坐标信息
                    preferences.set(CommonPreferenceKeys.SELECTED_CITY_LNG.key, city.lng)
                    preferences.set(CommonPreferenceKeys.SELECTED_CITY_LAT.key, city.lat)
                    // 保存省份信息
                    preferences.set(CommonPreferenceKeys.SELECTED_CITY_PROVINCE.key, city.province)
                    // 同时更新 InitZone 相关配置
                    preferences.set(CommonPreferenceKeys.INIT_ZONE_ID.key, city.id)
                    preferences.set(CommonPreferenceKeys.INIT_ZONE_NAME.key, city.name)
                    preferences.set(CommonPreferenceKeys.INIT_LAT.key, city.lat)
                    preferences.set(CommonPreferenceKeys.INIT_LNG.key, city.lng)
                }

                // 更新 UI 状态
                updateState {
                    copy(
                        cityName = city.name,
                        latitude = city.lat,
                        longitude = city.lng,
                        lastAction = "城市更新为: ${city.name}"
                    )
                }

                LogManager.d(TAG, "城市选择更新: ${city.name}，已保存到DataStore")

                // 通过 EventBus 通知其他组件城市已改变
                AppEventBus.sendEvent(AppEvent.CityChanged(city.name))

            } catch (e: Exception) {
                LogManager.e(TAG, "保存选择城市失败", e)
            }
        }
    }
}
