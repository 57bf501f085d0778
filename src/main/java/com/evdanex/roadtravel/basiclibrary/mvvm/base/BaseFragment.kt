/*
 * Serves as an abstract Hilt-injected base fragment whose view is a ComposeView that wraps the
 * subclass's setupContent() lambda in RoadTravelTheme and a full-size transparent Surface.
 * onCreate calls the overridable initializeFragment hook before any view exists, and onCreateView
 * builds the Compose tree again each time the view is recreated. Subclasses must call
 * observeEvents only once the view exists, because it reads viewLifecycleOwner. Each SharedFlow
 * passed in is collected in its own coroutine, which runs only while the view is at least STARTED.
 * Unwrapped events go to handleUiEvent, handleNavigationEvent or handleCustomEvent, and their
 * defaults route to the overridable toast, dialog and navigation hooks.
 */
package com.evdanex.roadtravel.basiclibrary.mvvm.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.state.Event
import com.evdanex.roadtravel.basiclibrary.mvvm.state.NavigationEvent
import com.evdanex.roadtravel.basiclibrary.mvvm.state.UiEvent
import com.evdanex.roadtravel.ui.theme.RoadTravelTheme
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/**
 * 基础Fragment
 * 集成Compose UI框架，提供事件处理和生命周期管理
 * 作为所有业务Fragment的基类
 */
@AndroidEntryPoint
abstract class BaseFragment : Hilt_BaseFragment() {

    /**
     * TAG is the first format argument in every LogManager call here, ahead of the concrete
     * subclass's simple name.
     */
    companion object {
        private const val TAG = "BaseFragment"
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        LogManager.df("[%s] Fragment附加: %s", TAG, this::class.simpleName)
    }

    /**
     * initializeFragment runs after super.onCreate, so subclass setup sees restored fragment state
     * but no view yet. It runs once per fragment instance, not once per view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogManager.df("[%s] Fragment创建: %s", TAG, this::class.simpleName)

        // 初始化Fragment
        initializeFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        LogManager.df("[%s] Fragment创建视图: %s", TAG, this::class.simpleName)

        // requireContext is valid here because onCreateView runs only while the fragment is
        // attached. A new ComposeView is returned on each call, so the Compose content is rebuilt
        // after every onDestroyView.
        return ComposeView(requireContext()).apply {
            setContent {
                RoadTravelTheme {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = Color.Transparent
                    ) {
                        // setupContent() is called inside the composition, so the subclass's
                        // lambda is fetched again whenever this content recomposes. invoke() then
                        // runs it as the child of the Surface.
                        setupContent().invoke()
                    }
                }
            }
        }
    }

    /**
     * 初始化Fragment
     * 子类可以重写此方法实现自定义初始化
     */
    protected open fun initializeFragment() {
        // 子类重写
    }

    /**
     * 设置Compose内容
     * 子类必须实现此方法来定义UI内容
     */
    protected abstract fun setupContent(): @Composable () -> Unit

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        LogManager.df("[%s] Fragment视图创建完成: %s", TAG, this::class.simpleName)
    }

    /**
     * 监听SharedFlow事件
     */
    protected fun observeEvents(
        uiEvents: SharedFlow<Event<UiEvent>>? = null,
        navigationEvents: SharedFlow<Event<NavigationEvent>>? = null,
        customEvents: SharedFlow<Event<Any>>? = null
    ) {
        // 监听UI事件
        uiEvents?.let { events ->
            viewLifecycleOwner.lifecycleScope.launch {
                // repeatOnLifecycle cancels the collect when the view drops below STARTED and
                // starts a fresh collect on the next start. Events emitted while the view is
                // stopped are missed unless the SharedFlow replays them. A null flow argument
                // simply means no collector is launched for that kind of event.
                viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    // If getContentIfNotHandled returns null, the let skips the handler, so only
                    // non-null content reaches handleUiEvent. The navigation and custom collectors
                    // below follow the same pattern.
                    events.collect { event ->
                        event.getContentIfNotHandled()?.let { handleUiEvent(it) }
                    }
                }
            }
        }

        // 监听导航事件
        navigationEvents?.let { events ->
            viewLifecycleOwner.lifecycleScope.launch {
                viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    events.collect { event ->
                        event.getContentIfNotHandled()?.let { handleNavigationEvent(it) }
                    }
                }
            }
        }

        // 监听自定义事件
        customEvents?.let { events ->
            viewLifecycleOwner.lifecycleScope.launch {
                viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    events.collect { event ->
                        event.getContentIfNotHandled()?.let { handleCustomEvent(it) }
                    }
                }
            }
        }
    }

    /**
     * 处理UI事件
     */
    open fun handleUiEvent(event: UiEvent) {
        // With the default hooks, ShowSnackbar and ShowDialog both end up as toasts, and
        // actionLabel is passed along but not shown. ShowBindPhoneDialog has no effect unless a
        // subclass overrides this method.
        when (event) {
            is UiEvent.ShowToast -> showToast(event.message)
            is UiEvent.ShowSnackbar -> showSnackbar(event.message, event.actionLabel)
            is UiEvent.ShowDialog -> showDialog(event.title, event.message)
            is UiEvent.HideKeyboard -> hideKeyboard()
            is UiEvent.ShowKeyboard -> showKeyboard()
            is UiEvent.ShowBindPhoneDialog -> {}
        }
    }

    /**
     * 处理导航事件
     */
    open fun handleNavigationEvent(event: NavigationEvent) {
        // Back goes through the activity's OnBackPressedDispatcher, so any registered back
        // callbacks handle it before the activity's default back behaviour. requireActivity is
        // reached only from the STARTED-bound collectors, while the fragment is attached.
        when (event) {
            is NavigationEvent.Back -> requireActivity().onBackPressedDispatcher.onBackPressed()
            is NavigationEvent.ToRoute -> {
                navigateToRoute(event.route)
            }

            is NavigationEvent.ToActivity -> {
                navigateToActivity(event.className, event.params)
            }
        }
    }

    /**
     * 处理自定义事件
     * 子类可以重写此方法来处理特定事件
     */
    open fun handleCustomEvent(event: Any) {
        // 子类重写
        LogManager.df("[%s] 收到自定义事件: %s", TAG, event::class.simpleName)
    }

    /**
     * 显示Toast
     */
    protected open fun showToast(message: String) {
        // requireContext throws IllegalStateException if the fragment is not attached. The
        // collectors reach this method only while the view is STARTED.
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    /**
     * 显示Snackbar
     */
    protected open fun showSnackbar(message: String, actionLabel: String? = null) {
        // 简化实现，可以替换为Material Snackbar
        showToast(message)
    }

    /**
     * 显示Dialog
     */
    protected open fun showDialog(title: String, message: String) {
        // 简化实现，可以替换为Material Dialog
        showToast("$title: $message")
    }

    /**
     * 隐藏键盘
     */
    protected open fun hideKeyboard() {
        // 实现隐藏键盘逻辑
    }

    /**
     * 显示键盘
     */
    protected open fun showKeyboard() {
        // 实现显示键盘逻辑
    }

    /**
     * 导航到路由
     */
    protected open fun navigateToRoute(route: String) {
        LogManager.df("[%s] 导航到路由: %s", TAG, route)
    }

    /**
     * 导航到Activity
     */
    protected open fun navigateToActivity(className: String, params: Map<String, Any?> = emptyMap()) {
        // By default, navigateToRoute and this method only pass their arguments to LogManager. No
        // route change or Activity start happens unless a subclass overrides them.
        LogManager.df("[%s] 导航到Activity: %s, 参数: %s", TAG, className, params)
    }

    override fun onStart() {
        super.onStart()
        LogManager.df("[%s] Fragment启动: %s", TAG, this::class.simpleName)
    }

    override fun onResume() {
        super.onResume()
        LogManager.df("[%s] Fragment恢复: %s", TAG, this::class.simpleName)
    }

    override fun onPause() {
        super.onPause()
        LogManager.df("[%s] Fragment暂停: %s", TAG, this::class.simpleName)
    }

    override fun onStop() {
        super.onStop()
        LogManager.df("[%s] Fragment停止: %s", TAG, this::class.simpleName)
    }

    /**
     * The ComposeView ends here, while the fragment instance lives on until onDestroy. Collectors
     * started by observeEvents, which are bound to viewLifecycleOwner, are cancelled at this
     * point, so observeEvents must be called again for each new view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        LogManager.df("[%s] Fragment销毁视图: %s", TAG, this::class.simpleName)
    }

    override fun onDestroy() {
        super.onDestroy()
        LogManager.df("[%s] Fragment销毁: %s", TAG, this::class.simpleName)
    }

    override fun onDetach() {
        super.onDetach()
        LogManager.df("[%s] Fragment分离: %s", TAG, this::class.simpleName)
    }

    /**
     * 获取Fragment名称
     */
    protected fun getFragmentName(): String = this::class.simpleName ?: "UnknownFragment"

    /**
     * 检查Fragment是否处于活动状态
     */
    protected fun isFragmentActive(): Boolean = isAdded && !isDetached && !isRemoving

    /**
     * 安全地获取Context
     */
    protected fun safeContext(): Context? = if (isFragmentActive()) requireContext() else null
}
