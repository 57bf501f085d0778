/*
 * Keeps one process-wide manager that asks for Android runtime permissions, either through a
 * RequestMultiplePermissions launcher registered on the current ComponentActivity or, when no
 * launcher exists, through FragmentPermissionManager. initialize binds an activity and registers
 * the launcher. requestPermissions then suspends, holding the request and a resuming callback in
 * pendingRequest and pendingCallback until handlePermissionResult, onStart or
 * checkPendingRequestOnResume takes them. Each path that finishes a started request reports its
 * end to the shared request state manager, and onDestroy clears it instead. Launcher results are
 * folded into the permissionStates flow, and denial history is read and written through separate
 * helpers.
 */
package com.evdanex.roadtravel.basiclibrary.permission.core

import android.content.Context
import android.content.pm.PackageManager

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.evdanex.roadtravel.basiclibrary.permission.config.PermissionMessages
import com.evdanex.roadtravel.basiclibrary.permission.fragment.FragmentPermissionManager
import com.evdanex.roadtravel.basiclibrary.permission.history.PermissionDenialHistoryManager
import com.evdanex.roadtravel.basiclibrary.permission.utils.EnhancedPermissionChecker
import com.evdanex.roadtravel.basiclibrary.permission.utils.EnhancedPermissionState
import com.evdanex.roadtravel.basiclibrary.permission.utils.PermissionLogger

import kotlin.coroutines.resume

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 权限管理器
 *
 * 负责处理权限请求、结果分发和状态管理
 */
class PermissionManager private constructor(context: Context) :
    DefaultLifecycleObserver {

    /**
     * Only the application context is kept in this field, for checks that need no activity. The
     * activity itself is held separately in currentActivity.
     */
    private val applicationContext = context.applicationContext

    // 权限状态缓存
    private val _permissionStates =
        MutableStateFlow<Map<String, PermissionState>>(emptyMap())
    /**
     * Holds only permissions reported by a launcher result. checkPermission never writes here, so
     * a permission that was never requested through the launcher has no entry.
     */
    val permissionStates: StateFlow<Map<String, PermissionState>> =
        _permissionStates.asStateFlow()

    // 当前活跃的权限请求
    private val activeRequests = mutableMapOf<String, PermissionRequest>()
    /**
     * Set by initialize, reinitializeForResumedActivity and onStart. It is cleared only in
     * onDestroy, when this same activity is finishing.
     */
    private var currentActivity: ComponentActivity? = null
    /**
     * pendingRequest and pendingCallback are set together in requestPermissions and cleared
     * together. Only one launcher request is tracked, so a second request started before the first
     * result arrives replaces both.
     */
    private var pendingRequest: PermissionRequest? = null
    /**
     * Resumes the suspended requestPermissions call. handlePermissionResult, onStart and
     * checkPendingRequestOnResume each clear this field before invoking the callback they read
     * from it.
     */
    private var pendingCallback: ((PermissionResult) -> Unit)? = null

    // 权限请求启动器
    private var permissionLauncher: ActivityResultLauncher<Array<String>>? = null
    
    // 拒绝历史管理器
    private val denialHistoryManager by lazy {
        // Created on first use of any denial history method, from the application context.
        PermissionDenialHistoryManager.getInstance(applicationContext)
    }
    
    // 权限申请状态管理器
    private val _requestStateManager by lazy {
        // Exposed through requestStateManager; every start and end of a request in this class is
        // reported to this instance.
        PermissionRequestStateManager.getInstance()
    }
    
    // 公开访问权限申请状态管理器
    val requestStateManager: PermissionRequestStateManager
        get() = _requestStateManager

    companion object {
        private const val TAG = "PermissionManager"

        /**
         * The volatile read plus the second null check inside synchronized give double-checked
         * locking. Concurrent first calls create one instance, and later calls skip the lock.
         */
        @Volatile
        private var INSTANCE: PermissionManager? = null

        /**
         * The context passed on calls after the first is ignored; the instance keeps the
         * application context from the first call.
         */
        fun getInstance(context: Context): PermissionManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: PermissionManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /**
     * These lifecycle overrides only defer to the default empty bodies. The lifecycle-driven work
     * is done in onStart and onDestroy.
     */
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }

    /**
     * 初始化权限管理器
     * 必须在Activity的onCreate中调用
     */
    fun initialize(activity: ComponentActivity) {
        PermissionLogger.d(
            TAG,
            "初始化权限管理器，Activity: ${activity.javaClass.simpleName}"
        )
        PermissionLogger.d(TAG, "Activity生命周期状态: ${activity.lifecycle.currentState}")
        PermissionLogger.d(
            TAG,
            "当前状态 - currentActivity: ${currentActivity?.javaClass?.simpleName}, permissionLauncher: ${permissionLauncher != null}"
        )

        // 检查是否已经初始化且是同一个Activity
        if (currentActivity == activity && permissionLauncher != null) {
            // Both conditions must hold. The same activity with a null launcher still goes on to
            // register one.
            PermissionLogger.d(TAG, "权限管理器已为当前Activity初始化，跳过重复初始化")
            return
        }

        // 如果是新的Activity，需要重新初始化
        if (currentActivity != activity) {
            // Removing the observer stops the old activity's onStart from running the pending
            // check and resetting currentActivity back to that old activity.
            PermissionLogger.d(TAG, "检测到新的Activity，进行初始化")
            // 从旧Activity的生命周期观察者中移除
            currentActivity?.lifecycle?.removeObserver(this)
            // 旧启动器注册在旧Activity上，为新Activity重新注册
            permissionLauncher = null
        }

        // Set before the launcher is registered, so a failure further down still leaves this
        // activity as current.
        currentActivity = activity
        PermissionLogger.d(
            TAG,
            "已设置currentActivity: ${currentActivity?.javaClass?.simpleName}"
        )

        // 添加生命周期观察者
        try {
            // The lifecycle ignores an observer that is already registered, so calling initialize
            // again for the same activity does not duplicate the callbacks.
            activity.lifecycle.addObserver(this)
            PermissionLogger.d(TAG, "已注册生命周期观察者")
        } catch (e: Exception) {
            PermissionLogger.e(TAG, "注册生命周期观察者失败", e)
            throw e
        }

        // 注册权限请求启动器
        if (permissionLauncher == null) {
            // registerForActivityResult throws IllegalStateException once the activity has reached
            // STARTED. That is why this must run in onCreate, and why
            // reinitializeForResumedActivity never registers a launcher. The exception is logged
            // and rethrown.
            try {
                PermissionLogger.d(
                    TAG,
                    "创建新的权限启动器，Activity: ${activity.javaClass.simpleName}"
                )
                PermissionLogger.d(TAG, "Activity生命周期状态: ${activity.lifecycle.currentState}")

                permissionLauncher =
                    activity.registerForActivityResult(
                        ActivityResultContracts.RequestMultiplePermissions()
                    ) { permissions ->
                        PermissionLogger.d(TAG, "权限启动器回调被触发，结果: $permissions")
                        // Every launcher result goes through handlePermissionResult. It matches
                        // the result to whatever is in pendingRequest at delivery time, not to a
                        // request id.
                        handlePermissionResult(permissions)
                    }
                PermissionLogger.d(TAG, "权限启动器创建成功: ${permissionLauncher != null}")
                PermissionLogger.d(
                    TAG,
                    "权限启动器实例: ${permissionLauncher?.javaClass?.simpleName}"
                )
            } catch (e: Exception) {
                PermissionLogger.e(TAG, "创建权限启动器失败", e)
                throw e
            }
        } else {
            PermissionLogger.d(
                TAG,
                "权限启动器已存在，跳过创建: ${permissionLauncher?.javaClass?.simpleName}"
            )
        }

        // 初始化时检查所有权限状态
        try {
            refreshAllPermissionStates()
            PermissionLogger.d(TAG, "权限状态初始化完成")
        } catch (e: Exception) {
            PermissionLogger.e(TAG, "权限状态初始化失败", e)
            throw e
        }

        PermissionLogger.d(
            TAG,
            "权限管理器初始化完成，currentActivity: ${currentActivity?.javaClass?.simpleName}, permissionLauncher: ${permissionLauncher != null}"
        )
    }

    /**
     * 检查权限管理器是否已初始化
     */
    fun isInitialized(): Boolean {
        // Needs both fields. After onStart or reinitializeForResumedActivity switches to another
        // activity, currentActivity can be set while the launcher is null, and this then reports
        // false.
        val isInitialized = permissionLauncher != null && currentActivity != null
        PermissionLogger.d(
            TAG,
            "权限管理器初始化状态检查: $isInitialized (launcher: ${permissionLauncher != null}, activity: ${currentActivity != null})"
        )
        return isInitialized
    }

    /**
     * 检查当前Activity是否与权限管理器关联的Activity一致
     */
    fun isCurrentActivity(activity: ComponentActivity): Boolean {
        // A recreated activity after a configuration change is a new instance, so this reports
        // false until initialize runs for it.
        return currentActivity == activity
    }

    /**
     * 确保权限管理器已正确初始化
     * 如果未初始化，记录详细的错误信息并返回false
     */
    fun ensureInitialized(activity: ComponentActivity): Boolean {
        // Only reports; it never initializes. A false answer leaves the caller to call initialize
        // or reinitializeForResumedActivity.
        val isReady = isInitialized() && isCurrentActivity(activity)

        if (!isReady) {
            PermissionLogger.e(
                TAG,
                "权限管理器未正确初始化 - 当前状态: initialized=${isInitialized()}, currentActivity=${currentActivity?.javaClass?.simpleName}, 目标Activity=${activity.javaClass.simpleName}"
            )
            PermissionLogger.e(TAG, "请确保在Activity的onCreate方法中正确调用权限管理器初始化")
            return false
        }

        PermissionLogger.d(
            TAG,
            "权限管理器已正确初始化，Activity匹配: ${activity.javaClass.simpleName}"
        )
        return true
    }

    /**
     * 为RESUMED状态的Activity重新初始化权限管理器
     * 此方法专门处理从其他Activity返回后的初始化需求
     */
    fun reinitializeForResumedActivity(activity: ComponentActivity) {
        // Unlike initialize, this never registers a launcher. When the activity changed,
        // requestPermissions then takes the FragmentPermissionManager path. Failures in adding the
        // observer still propagate, but failures in the state refresh are only logged.
        PermissionLogger.w(
            TAG,
            "为RESUMED状态的Activity重新初始化权限管理器: ${activity.javaClass.simpleName}"
        )
        PermissionLogger.d(TAG, "Activity生命周期状态: ${activity.lifecycle.currentState}")

        // 移除旧的观察者
        currentActivity?.lifecycle?.removeObserver(this)
        // 启动器属于其他Activity时不可再用，改走Fragment方案
        if (currentActivity != activity) {
            // The same activity keeps its launcher, so its requests still go through the system
            // dialog path.
            permissionLauncher = null
        }

        // 更新当前Activity
        currentActivity = activity
        PermissionLogger.d(
            TAG,
            "已更新currentActivity: ${currentActivity?.javaClass?.simpleName}"
        )

        // 添加新的生命周期观察者
        try {
            activity.lifecycle.addObserver(this)
            PermissionLogger.d(TAG, "已重新注册生命周期观察者")
        } catch (e: Exception) {
            PermissionLogger.e(TAG, "重新注册生命周期观察者失败", e)
            throw e
        }

        // 检查并记录权限启动器状态，但不强制重新初始化
        if (permissionLauncher == null) {
            PermissionLogger.w(TAG, "权限启动器为null，将依赖Fragment方案进行权限申请")
            PermissionLogger.d(TAG, "Fragment方案可以在Activity的任何生命周期状态下工作")
            // 不立即返回，继续执行状态刷新，确保其他初始化步骤完成
        } else {
            PermissionLogger.d(TAG, "权限启动器存在，可以正常使用")
        }

        // 刷新所有权限状态
        try {
            refreshAllPermissionStates()
            PermissionLogger.d(TAG, "权限状态刷新完成")
        } catch (e: Exception) {
            PermissionLogger.e(TAG, "权限状态刷新失败", e)
            // 不重新抛出异常，允许部分成功
        }

        PermissionLogger.d(TAG, "RESUMED状态Activity权限管理器重新初始化完成")
    }

    /**
     * 检查权限状态
     * 注意：此方法不会触发权限申请，只检查当前权限状态
     */
    fun checkPermission(permission: String): PermissionState {
        // checkSelfPermission needs no activity and shows no dialog, so this can be called in any
        // lifecycle state.
        val isGranted =
            ContextCompat.checkSelfPermission(
                applicationContext,
                permission
            ) == PackageManager.PERMISSION_GRANTED

        // No activity is consulted, so no rationale can be computed. shouldShowRationale is always
        // false and isFirstRequest always true here, whatever the real history.
        return PermissionState(
            permission = permission,
            status = if (isGranted) PermissionStatus.GRANTED else PermissionStatus.DENIED,
            shouldShowRationale = false, // 只检查状态时不需要显示rationale
            isFirstRequest = true
        )
    }

    /**
     * 检查多个权限状态
     */
    fun checkPermissions(permissions: List<String>): MultiplePermissionState {
        // associateWith keeps the input order and collapses duplicate permission names into a
        // single entry.
        val states =
            permissions.associateWith { permission ->
                checkPermission(permission)
            }
        return MultiplePermissionState(states)
    }

    /**
     * 请求权限的核心方法
     */
    suspend fun requestPermissions(request: PermissionRequest): PermissionResult {
        // Outcomes decided before any dialog: with no launcher, the request goes through
        // FragmentPermissionManager; a missing or not-yet-STARTED activity returns Error;
        // all-granted permissions, or a permission that must go to settings, return without
        // showing anything.
        PermissionLogger.d(TAG, "请求权限: ${request.permissions}, 请求ID: ${request.requestId}")

        // 检查权限启动器是否已初始化
        val launcher = permissionLauncher
        // The launcher is read into a local once, so the later launch uses the same instance that
        // was checked here.
        if (launcher == null) {
            PermissionLogger.w(TAG, "权限启动器未初始化，尝试使用Fragment方案")
            val activity = currentActivity
            // With neither a launcher nor an activity, there is nothing to show a dialog from, so
            // the call ends with the activity_null message.
            if (activity == null) {
                PermissionLogger.w(TAG, "当前Activity为null，这通常发生在从其他Activity返回后")
                PermissionLogger.e(TAG, "无法获取Activity引用，Fragment方案无法使用")
                return PermissionResult.Error(
                    request.permissions,
                    request.requestId,
                    IllegalStateException(generateUserFriendlyErrorMessage("activity_null"))
                )
            }
            
            // 使用Fragment方案申请权限
            return try {
                PermissionLogger.d(TAG, "使用Fragment方案申请权限，Activity: ${activity.javaClass.simpleName}")
                // This path starts and ends the overlay state itself. It does not touch
                // pendingRequest, activeRequests or denial history, and it returns the fragment
                // manager's result as it is.
                val fragmentPermissionManager = FragmentPermissionManager.getInstance()
                
                // 开始权限申请状态
                val reason = generateRequestReason(request.permissions, request.config)
                _requestStateManager.startPermissionRequest(request.permissions, request.requestId, reason)
                PermissionLogger.d(TAG, "权限申请状态已开始，覆盖层已显示")
                
                val result = fragmentPermissionManager.requestPermissions(
                    activity = activity,
                    permissions = request.permissions,
                    requestId = request.requestId
                )
                PermissionLogger.d(TAG, "Fragment方案权限申请完成，结果: $result")
                // The end is reported only after the suspending call returns, so the overlay stays
                // visible while the fragment waits for the user.
                _requestStateManager.endPermissionRequest(request.requestId)
                PermissionLogger.d(TAG, "权限申请状态已结束，覆盖层将隐藏")
                result
            } catch (e: Exception) {
                // Any exception from this path, including one thrown by startPermissionRequest, is
                // turned into an Error result instead of propagating.
                PermissionLogger.e(TAG, "Fragment方案申请权限失败", e)
                
                // 确保异常情况下也结束权限申请状态
                _requestStateManager.endPermissionRequest(request.requestId)
                PermissionLogger.d(TAG, "异常情况下权限申请状态已结束")

                // 提供更友好的错误信息
                PermissionResult.Error(
                    request.permissions,
                    request.requestId,
                    IllegalStateException(generateUserFriendlyErrorMessage("launcher_null") + "\n详细错误：${e.message}", e)
                )
            }
        }

        // 检查Activity状态
        val activity = currentActivity
        // Only reached when a launcher exists, which normally implies an activity. This guards the
        // case where onStart or destroy changed the fields in between.
        if (activity == null) {
            PermissionLogger.e(TAG, "当前Activity为null，无法申请权限")
            return PermissionResult.Error(
                request.permissions,
                request.requestId,
                IllegalStateException("当前Activity为null，无法申请权限")
            )
        }
        
        // 检查Activity生命周期状态
        val currentState = activity.lifecycle.currentState
        PermissionLogger.d(TAG, "Activity生命周期状态: $currentState")
        
        // 确保Activity处于STARTED或RESUMED状态
        if (!currentState.isAtLeast(Lifecycle.State.STARTED)) {
            PermissionLogger.e(TAG, "Activity未处于STARTED状态，无法申请权限，当前状态: $currentState")
            return PermissionResult.Error(
                request.permissions,
                request.requestId,
                IllegalStateException("Activity未处于STARTED状态，无法申请权限")
            )
        }
        
        PermissionLogger.d(TAG, "权限管理器状态检查通过，Activity: ${activity.javaClass.simpleName}, 状态: $currentState")

        // 检查权限状态
        val permissionState = checkPermissions(request.permissions)
        // alreadyGranted and needRequest are used only for logging. The loop below asks the system
        // once more, per permission, for the same reason.
        val alreadyGranted = permissionState.grantedPermissions
        val needRequest = permissionState.deniedPermissions
        
        PermissionLogger.d(TAG, "权限检查结果: 已授予=$alreadyGranted, 被拒绝=$needRequest")
        
        // 添加更详细的权限状态日志
        for (permission in request.permissions) {
            val hasPermission = ContextCompat.checkSelfPermission(applicationContext, permission) == PackageManager.PERMISSION_GRANTED
            PermissionLogger.d(TAG, "详细权限检查 - $permission: 系统检查结果=$hasPermission")
        }

        // 如果所有权限都已授予
        if (permissionState.allGranted) {
            // Nothing is launched and no overlay state is started. For example, requesting
            // [CAMERA] while CAMERA is granted returns Granted([CAMERA]) at once.
            PermissionLogger.d(TAG, "所有权限已授予: ${request.permissions}")
            return PermissionResult.Granted(request.permissions, request.requestId)
        }

        // 检查拒绝历史和判断需要申请的权限
        if (request.config.enableDenialHistory) {
            // Denied permissions are checked in list order. The first one whose strategy is
            // NAVIGATE_TO_SETTINGS ends the call with a Denied naming only that permission. For
            // example, denied [CAMERA, LOCATION] with CAMERA needing settings gives
            // denied=[CAMERA] and permanentlyDenied=[CAMERA], and LOCATION is neither reported nor
            // requested.
            for (permission in permissionState.deniedPermissions) {
                val strategyResult = EnhancedPermissionChecker.determineRequestStrategy(
                    applicationContext,
                    permission,
                    request.config,
                    currentActivity
                )
                
                // Only a permanent denial is answered without the system dialog; a denial dialog is
                // the caller's to show, so that strategy falls through to the normal launch too.
                when (strategyResult.strategy) {
                    EnhancedPermissionChecker.PermissionRequestStrategy.NAVIGATE_TO_SETTINGS -> {
                        PermissionLogger.d(TAG, "权限 $permission 需要跳转设置: ${strategyResult.reason}")
                        return PermissionResult.Denied(
                            deniedPermissions = listOf(permission),
                            grantedPermissions = permissionState.grantedPermissions,
                            permanentlyDeniedPermissions = listOf(permission),
                            requestId = request.requestId
                        )
                    }
                    else -> {
                        // 继续正常申请流程
                    }
                }
            }
        }

        // 记录活跃请求
        activeRequests[request.requestId] = request

        // 发起权限请求
        return suspendCancellableCoroutine { continuation ->
            pendingRequest = request
            // Stored before the launch, so a result arriving at any later point finds a callback
            // to resume. The callback reports the end of the overlay state and then resumes the
            // coroutine with the result.
            pendingCallback = { result ->
                val duration = System.currentTimeMillis() - request.timestamp
                PermissionLogger.d(TAG, "权限请求结果: $result, 耗时: ${duration}ms")

                // 如果权限请求在很短时间内就被拒绝，可能是系统自动拒绝或配置问题
                if (duration < 500L && result is PermissionResult.Denied) {
                    PermissionLogger.w(TAG, "权限申请在${duration}ms内被拒绝，可能是系统自动拒绝或配置问题")
                    PermissionLogger.w(TAG, "建议检查：1.应用是否有权限申请权限 2.系统是否禁用了权限弹窗 3.Activity状态是否正常")
                }

                // 结束权限申请状态
                _requestStateManager.endPermissionRequest(request.requestId)

                continuation.resume(result)
            }

            // 开始权限申请状态
            val reason = generateRequestReason(request.permissions, request.config)
            // Started inside the suspend block, after all early returns, so requests answered
            // without a dialog never show the overlay.
            _requestStateManager.startPermissionRequest(request.permissions, request.requestId, reason)

            // 启动权限请求
            try {
                PermissionLogger.d(TAG, "准备启动系统权限弹窗，权限: ${request.permissions}")
                PermissionLogger.d(TAG, "当前线程: ${Thread.currentThread().name}")
                PermissionLogger.d(
                    TAG,
                    "权限启动器状态: launcher=$launcher, 类型: ${launcher.javaClass.simpleName}"
                )
                PermissionLogger.d(
                    TAG,
                    "当前Activity状态: activity=$currentActivity, 生命周期: ${currentActivity?.lifecycle?.currentState}"
                )

                // launch returns immediately. The coroutine stays suspended until the launcher
                // callback reaches handlePermissionResult, or until onStart or
                // checkPendingRequestOnResume resolve the request from a fresh permission check.
                launcher.launch(request.permissions.toTypedArray())
                PermissionLogger.d(TAG, "系统权限弹窗已启动，等待用户响应...")
                PermissionLogger.d(TAG, "pendingRequest已设置: ${pendingRequest?.requestId}")
                PermissionLogger.d(TAG, "pendingCallback已设置: ${pendingCallback != null}")
            } catch (e: Exception) {
                PermissionLogger.e(TAG, "启动权限请求失败", e)
                
                // 确保异常情况下也结束权限申请状态，并清掉这次请求，恢复时不再回调
                activeRequests.remove(request.requestId)
                pendingRequest = null
                pendingCallback = null
                _requestStateManager.endPermissionRequest(request.requestId)
                
                // Resuming inside the block is allowed; suspendCancellableCoroutine then returns
                // this Error without actually suspending.
                continuation.resume(
                    PermissionResult.Error(
                        request.permissions,
                        request.requestId,
                        e
                    )
                )
            }

            // 取消请求的回调
            continuation.invokeOnCancellation {
                // Cancelling the calling coroutine clears the pending pair, so a system result
                // that arrives afterwards is dropped by the null check in handlePermissionResult.
                PermissionLogger.d(TAG, "权限请求被取消: ${request.requestId}")
                activeRequests.remove(request.requestId)
                pendingRequest = null
                pendingCallback = null
                
                // 结束权限申请状态
                _requestStateManager.endPermissionRequest(request.requestId)
            }
        }
    }

    /**
     * 处理权限请求结果
     */
    private fun handlePermissionResult(permissions: Map<String, Boolean>) {
        PermissionLogger.d(TAG, "handlePermissionResult被调用，权限结果: $permissions")

        // Both are read into locals first, so the callback can still be invoked after the fields
        // are reset further down.
        val request = pendingRequest
        val callback = pendingCallback

        PermissionLogger.d(
            TAG,
            "当前状态 - pendingRequest: ${request?.requestId}, pendingCallback: ${callback != null}"
        )

        if (request == null || callback == null) {
            PermissionLogger.w(
                TAG,
                "收到权限结果但没有待处理的请求 - request: $request, callback: $callback"
            )
            // 如果有权限请求但没有待处理的回调，可能是Activity重新创建导致状态丢失
            // 这种情况下，我们需要记录这个状态，但不进行处理
            PermissionLogger.w(TAG, "这可能是因为Activity生命周期变化导致状态被清理")
            return
        }

        PermissionLogger.d(TAG, "收到系统权限弹窗结果: $permissions")
        PermissionLogger.d(TAG, "处理权限结果，请求ID: ${request.requestId}")

        // Granted comes from the result map; denied is every requested permission not granted
        // there. For example, {CAMERA=true, RECORD_AUDIO=false} gives granted [CAMERA] and denied
        // [RECORD_AUDIO]. An interrupted request's empty map gives Denied with every permission.
        val grantedPermissions = permissions.filter { it.value }.keys.toList()
        val deniedPermissions = request.permissions.filter { permissions[it] != true }

        // 记录拒绝历史
        if (request.config.enableDenialHistory && deniedPermissions.isNotEmpty()) {
            PermissionLogger.d(TAG, "开始记录权限拒绝历史: $deniedPermissions")
            // 在协程中记录拒绝历史
            GlobalScope.launch {
                try {
                    EnhancedPermissionChecker.recordMultiplePermissionResults(
                        context = applicationContext,
                        results = permissions,
                        activity = currentActivity,
                        source = request.source
                    )
                    PermissionLogger.d(TAG, "权限拒绝历史记录完成")
                } catch (e: Exception) {
                    PermissionLogger.e(TAG, "记录权限拒绝历史失败", e)
                }
            }
        } else {
            PermissionLogger.d(TAG, "跳过拒绝历史记录 - enableDenialHistory: ${request.config.enableDenialHistory}, deniedPermissions: $deniedPermissions")
        }

        // 检查是否有被拒绝的永久权限：被拒绝且系统不再显示说明
        val permanentlyDeniedPermissions = currentActivity?.let { activity ->
            deniedPermissions.filter { permissions[it] == false && !ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
        } ?: emptyList()

        // A permission counts as permanently denied only when the map holds false for it and the
        // activity no longer offers a rationale. A permission missing from an empty map is denied
        // but not permanent, and with no current activity the list is empty. For example,
        // {CAMERA=false} with no rationale gives permanentlyDenied [CAMERA].
        PermissionLogger.d(
            TAG,
            "权限结果处理 - 已授予: $grantedPermissions, 被拒绝: $deniedPermissions, 永久拒绝: $permanentlyDeniedPermissions"
        )

        // 记录权限更新到状态流
        updatePermissionStates(permissions)

        // 创建结果
        val result =
            if (deniedPermissions.isEmpty()) {
                // Granted lists the map entries whose value is true, taken from the result map
                // rather than from request.permissions. For example, a request for [CAMERA] with
                // {CAMERA=true} gives Granted([CAMERA]).
                PermissionResult.Granted(grantedPermissions, request.requestId)
            } else {
                PermissionResult.Denied(
                    deniedPermissions = deniedPermissions,
                    grantedPermissions = grantedPermissions,
                    permanentlyDeniedPermissions = permanentlyDeniedPermissions,
                    requestId = request.requestId
                )
            }

        // 清理请求状态
        activeRequests.remove(request.requestId)
        // Cleared before the callback runs, so onStart, the resume check, and any request started
        // from inside the callback see no stale pending request.
        pendingRequest = null
        pendingCallback = null
        
        // 结束权限申请状态
        _requestStateManager.endPermissionRequest(request.requestId)
        PermissionLogger.d(TAG, "权限申请状态已结束，描述覆盖层将隐藏")

        // 触发回调
        callback(result)
    }

    /**
     * 更新权限状态
     */
    private fun updatePermissionStates(permissions: Map<String, Boolean>) {
        // Copies the map, overwrites one entry per reported permission and publishes a new map, so
        // StateFlow collectors see the change while other entries are kept. An empty result
        // publishes an equal map, which StateFlow does not emit again.
        val currentStates = _permissionStates.value.toMutableMap()

        permissions.forEach { (permission, isGranted) ->
            currentStates[permission] =
                PermissionState(
                    permission = permission,
                    status = if (isGranted) PermissionStatus.GRANTED else PermissionStatus.DENIED,
                    shouldShowRationale = false,
                    isFirstRequest = false
                )
        }

        _permissionStates.value = currentStates
    }

    /**
     * 刷新所有权限状态
     */
    private fun refreshAllPermissionStates() {
        // 不初始化权限状态，避免触发权限申请
        // 权限状态会在用户真正需要时通过checkPermission方法动态获取
    }

    /**
     * 获取单个权限状态
     */
    fun getPermissionState(permission: String): PermissionState {
        // A cached entry from a launcher result is used while the system still agrees with it; a
        // permission granted or revoked in settings since then is reported as it is now.
        val current = checkPermission(permission)
        // For example, if the cache holds CAMERA as GRANTED but the system now reports DENIED, the
        // fresh state is returned with isFirstRequest true. If both report GRANTED, the cached
        // entry, with isFirstRequest false, is returned.
        return _permissionStates.value[permission]?.takeIf { it.status == current.status } ?: current
    }

    /**
     * 检查是否有活跃的权限请求
     */
    fun hasActiveRequest(): Boolean {
        // Entries are added only on the launcher path. They are removed on a result, a launch
        // failure, cancellation, or a finishing destroy. The Fragment path and the onStart and
        // resume resolutions do not touch this map.
        return activeRequests.isNotEmpty()
    }

    /**
     * 获取活跃的权限请求
     */
    fun getActiveRequests(): List<PermissionRequest> {
        return activeRequests.values.toList()
    }

    /**
     * 获取权限拒绝历史
     */
    suspend fun getPermissionDenialHistory(permission: String): PermissionDenialHistory? {
        // Goes through the lazily created history manager; the lookup and its storage belong to
        // that manager.
        return denialHistoryManager.getDenialHistory(permission)
    }

    /**
     * 清除权限拒绝历史
     */
    suspend fun clearPermissionDenialHistory(permission: String) {
        denialHistoryManager.clearDenialHistory(permission)
    }

    /**
     * 清除所有权限拒绝历史
     */
    suspend fun clearAllPermissionDenialHistories() {
        denialHistoryManager.clearAllDenialHistories()
    }
    
    /**
     * 检查权限是否需要显示拒绝提示
     */
    suspend fun shouldShowDenialDialog(
        permission: String,
        threshold: Int = 1
    ): Boolean {
        // threshold defaults to 1; how it is compared against the history is decided by the
        // history manager.
        return denialHistoryManager.shouldShowDenialDialog(permission, threshold)
    }
    
    /**
     * 获取增强的权限状态信息
     */
    suspend fun getEnhancedPermissionState(permission: String): EnhancedPermissionState {
        // currentActivity can be null here, for example after a finishing destroy, and is passed
        // through as it is.
        return EnhancedPermissionChecker.getEnhancedPermissionState(
            applicationContext,
            permission,
            currentActivity
        )
    }
    
    /**
     * 判断权限申请策略
     */
    suspend fun determineRequestStrategy(
        permission: String,
        config: PermissionRequestConfig
    ): EnhancedPermissionChecker.PermissionRequestStrategyResult {
        return EnhancedPermissionChecker.determineRequestStrategy(
            applicationContext,
            permission,
            config,
            currentActivity
        )
    }
    
    /**
     * 生成权限申请原因描述
     * 根据配置和权限类型生成合适的描述信息
     */
    private fun generateRequestReason(permissions: List<String>, config: PermissionRequestConfig): String {
        // 如果有自定义原因说明，优先使用
        if (config.rationaleMessage.isNotBlank() && config.rationaleMessage != "应用需要此权限才能正常工作") {
            // The config's message is used unless it is blank or equals that fixed default
            // sentence, which counts as no custom text.
            return config.rationaleMessage
        }
        
        // 根据权限数量生成描述
        val permissionCount = permissions.size
        
        // 单个权限申请
        if (permissionCount == 1) {
            // One permission: only its rationale is used. Two or three: each title and rationale,
            // separated by blank lines. Four or more: a single sentence with the count, so 5
            // permissions yield the sentence naming 5. An empty list falls into the two-or-three
            // branch and yields the heading alone.
            val permission = permissions.first()
            val message = PermissionMessages.getMessage(permission)
            return message.rationale
        }
        
        // 多个权限申请 - 显示详细描述
        if (permissionCount <= 3) {
            val descriptions = permissions.map { permission ->
                val message = PermissionMessages.getMessage(permission)
                "${message.title}：${message.rationale}"
            }
            return "应用需要以下权限：\n\n${descriptions.joinToString("\n\n")}"
        } else {
            // 权限数量较多时，提供概括性描述
            return "应用需要 $permissionCount 个权限来正常工作，这些权限将帮助应用为您提供更好的服务。"
        }
    }

    /**
     * 生成用户友好的错误信息
     * 将技术错误转换为用户可理解的描述
     */
    private fun generateUserFriendlyErrorMessage(context: String): String {
        // Unknown keys fall through to the generic text, and every message gets the same two-step
        // advice appended. This class passes only launcher_null and activity_null.
        return when (context) {
            "launcher_null" -> "权限申请组件未准备就绪"
            "activity_null" -> "无法获取当前页面信息，权限申请失败"
            "not_initialized" -> "权限管理器未初始化，无法申请权限"
            "resumed_reinit_failed" -> "从其他页面返回后权限管理器状态异常"
            else -> "权限申请失败"
        } + "。建议您：\n1. 重新进入当前页面\n2. 如果问题持续，请重启应用"
    }
    
    /**
     * 处理Activity恢复时的权限状态检查
     * 主动检查待处理的权限申请状态，确保权限申请结果能正确传发：
     * 1. 检查待处理的权限申请是否已完成
     * 2. 如果权限已被授予但回调未触发，手动触发回调
     * 3. 处理权限被拒绝的情况
     */
    fun checkPendingRequestOnResume() {
        // Infers the outcome from current grants rather than from a dialog result, so it cannot
        // detect permanent denials and always reports none. With no pending pair, it only logs.
        PermissionLogger.d(TAG, "Activity恢复时检查待处理的权限申请")
        PermissionLogger.d(TAG, "当前状态 - pendingRequest: ${pendingRequest?.requestId}, pendingCallback: ${pendingCallback != null}")
        
        // 检查是否有待处理的权限申请
        if (pendingRequest != null && pendingCallback != null) {
            PermissionLogger.d(TAG, "检测到待处理的权限申请: ${pendingRequest?.requestId}")
            
            // 主动检查权限申请是否已完成
            val request = pendingRequest!!
            // For example, pending [CAMERA, LOCATION] with only CAMERA granted resolves as Denied
            // with denied=[LOCATION] and granted=[CAMERA]. A dialog result that arrives later then
            // finds no pending pair and is dropped.
            val permissionState = checkPermissions(request.permissions)
            val grantedPermissions = permissionState.grantedPermissions
            val deniedPermissions = permissionState.deniedPermissions
            
            PermissionLogger.d(TAG, "检查待处理权限状态: 已授予=$grantedPermissions, 被拒绝=$deniedPermissions")
            
            // 如果权限已被授予但回调未触发，手动触发回调
            if (permissionState.allGranted) {
                PermissionLogger.d(TAG, "权限已被授予，但回调未触发，手动处理结果")
                val result = PermissionResult.Granted(request.permissions, request.requestId)
                // The callback is captured before the fields are cleared, since clearing them
                // first would lose it.
                val callback = pendingCallback!!
                
                // 清理状态
                pendingRequest = null
                pendingCallback = null
                
                // 结束权限申请状态
                _requestStateManager.endPermissionRequest(request.requestId)
                PermissionLogger.d(TAG, "手动结束权限申请状态，覆盖层将隐藏")
                
                // 手动触发回调
                callback(result)
                
                PermissionLogger.d(TAG, "手动触发权限申请回调完成")
            } else if (permissionState.deniedPermissions.isNotEmpty()) {
                // 如果权限被拒绝，处理拒绝结果
                PermissionLogger.d(TAG, "权限被拒绝，手动处理拒绝结果")
                val result = PermissionResult.Denied(
                    deniedPermissions = permissionState.deniedPermissions,
                    grantedPermissions = permissionState.grantedPermissions,
                    permanentlyDeniedPermissions = emptyList(),
                    requestId = request.requestId
                )
                // Same order as the granted branch: capture, clear, report the end, then invoke.
                // activeRequests keeps this request id in both branches.
                val callback = pendingCallback!!
                
                // 清理状态
                pendingRequest = null
                pendingCallback = null
                
                // 结束权限申请状态
                _requestStateManager.endPermissionRequest(request.requestId)
                PermissionLogger.d(TAG, "手动结束权限申请状态，覆盖层将隐藏")
                
                // 手动触发回调
                callback(result)
                
                PermissionLogger.d(TAG, "手动触发权限拒绝回调完成")
            }
        } else {
            PermissionLogger.d(TAG, "没有待处理的权限申请")
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        // Runs on every STARTED transition of the observed activity, not just the first. Only an
        // all-granted pending request is resolved here; unlike checkPendingRequestOnResume, a
        // denied one stays pending for the launcher result.
        val activity = owner as? ComponentActivity
        PermissionLogger.d(TAG, "Activity启动: ${activity?.javaClass?.simpleName}")
        // 检查待处理的权限申请
        if (pendingRequest != null && pendingCallback != null) {
            PermissionLogger.d(TAG, "检测到待处理的权限申请: ${pendingRequest?.requestId}")
            // 主动检查权限申请是否已完成
            val request = pendingRequest!!
            val permissionState = checkPermissions(request.permissions)
            val grantedPermissions = permissionState.grantedPermissions
            val deniedPermissions = permissionState.deniedPermissions
            
            PermissionLogger.d(TAG, "检查待处理权限状态: 已授予=$grantedPermissions, 被拒绝=$deniedPermissions")
            
            // 如果权限已被授予但回调未触发，手动触发回调
            if (permissionState.allGranted) {
                PermissionLogger.d(TAG, "权限已被授予，但回调未触发，手动处理结果")
                val result = PermissionResult.Granted(request.permissions, request.requestId)
                // Captured before clearing, so the callback survives the reset of both fields.
                val callback = pendingCallback!!
                
                // 清理状态
                pendingRequest = null
                pendingCallback = null
                
                // 结束权限申请状态
                _requestStateManager.endPermissionRequest(request.requestId)
                PermissionLogger.d(TAG, "手动结束权限申请状态，覆盖层将隐藏")
                
                // 手动触发回调
                callback(result)
                PermissionLogger.d(TAG, "手动触发权限申请回调完成")
            }
        }
        // 检查权限管理器状态
        if (activity is ComponentActivity) {
            // Only currentActivity is reassigned. No launcher is registered and the observer is
            // not moved, so a null launcher keeps requestPermissions on the Fragment path until
            // initialize runs.
            if (currentActivity != activity || permissionLauncher == null) {
                PermissionLogger.w(
                    TAG,
                    "检测到需要重新初始化权限管理器 - currentActivity: ${currentActivity?.javaClass?.simpleName}, launcher: ${permissionLauncher != null}"
                )
                // 这里不直接调用initialize，而是记录状态，等待Activity主动调用
                currentActivity = activity
            } else {
                PermissionLogger.d(TAG, "权限管理器状态正常，无需重新初始化")
            }
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        PermissionLogger.d(TAG, "Activity销毁: ${owner.javaClass.simpleName}")

        // 只有当销毁的是当前关联的Activity时才清理资源
        // 但是要区分真正的销毁和配置变化导致的重建
        if (owner == currentActivity) {
            // isFinishing separates a real exit from a destroy caused by a configuration change.
            // In the second case all state is kept, and the recreated instance must still call
            // initialize to register its own launcher.
            PermissionLogger.d(TAG, "检查是否需要清理权限管理器资源")
            
            // 检查Activity是否真的在结束
            if (owner is ComponentActivity && owner.isFinishing) {
                PermissionLogger.d(TAG, "Activity正在结束，清理权限管理器资源")
                
                // 清理所有状态
                activeRequests.clear()
                // With the pair cleared, a result delivered after this point finds nothing to
                // resume and is dropped.
                pendingRequest = null
                pendingCallback = null

                // 重置权限启动器，确保重新打开时能正常工作
                permissionLauncher = null
                // With both fields null, isInitialized reports false, and requestPermissions
                // returns the activity_null Error until initialize runs again.
                currentActivity = null
                
                // 清除权限申请状态
                _requestStateManager.clearAllRequests()
            } else {
                PermissionLogger.d(TAG, "Activity可能因配置变更而重建，保留所有状态")
                // 不清理activeRequests、pendingRequest、pendingCallback和permissionLauncher
                // 因为Activity可能很快会重新创建
            }
        } else {
            PermissionLogger.d(TAG, "销毁的不是当前Activity，跳过清理")
        }
    }
}
