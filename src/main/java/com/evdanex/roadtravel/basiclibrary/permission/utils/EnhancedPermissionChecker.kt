/*
 * Combines the basic grant state from PermissionChecker with per-permission denial history from
 * PermissionDenialHistoryManager to decide how a permission should be requested, and records
 * denials after a request. The read path builds an EnhancedPermissionState for each permission,
 * and determineRequestStrategy maps that state plus a PermissionRequestConfig onto one
 * PermissionRequestStrategy. The write path, recordPermissionResult and its batch form, stores
 * only denials, so the history that later strategy checks read grows only when a request is
 * refused. Results should be recorded after each request so that the next strategy check sees the
 * updated history.
 */
package com.evdanex.roadtravel.basiclibrary.permission.utils

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionRequestConfig

/**
 * 增强型权限检查工具类
 * 
 * 基于基础的 PermissionChecker，提供基于拒绝历史的权限检查功能
 */
object EnhancedPermissionChecker {
    
    /**
     * Log tag shared by every PermissionLogger call in this object.
     */
    private const val TAG = "EnhancedPermissionChecker"
    
    /**
     * 检查权限状态并返回增强的权限状态信息
     * 
     * @param context 应用上下文
     * @param permission 要检查的权限
     * @param activity Activity 实例，用于检查权限状态
     * @return 增强的权限状态
     */
    suspend fun getEnhancedPermissionState(
        context: Context,
        permission: String,
        activity: ComponentActivity? = null
    ): EnhancedPermissionState {
        val basicState = PermissionChecker.getPermissionState(context, permission, activity)
        val denialManager = com.evdanex.roadtravel.basiclibrary.permission.history.PermissionDenialHistoryManager.getInstance(context)
        // History is looked up through the manager on each call rather than held here, so this
        // object keeps no state of its own between calls.
        val denialHistory = denialManager.getDenialHistory(permission)
        
        return EnhancedPermissionState(
            basicState = basicState,
            denialHistory = denialHistory
        )
    }
    
    /**
     * 检查多个权限的增强状态
     * 
     * @param context 应用上下文
     * @param permissions 要检查的权限列表
     * @param activity Activity 实例，用于检查权限状态
     * @return 增强的多个权限状态
     */
    suspend fun getEnhancedPermissionsState(
        context: Context,
        permissions: List<String>,
        activity: ComponentActivity? = null
    ): EnhancedMultiplePermissionState {
        // associateWith runs the suspend lookups one after another in list order. An empty list
        // gives an empty map, and a permission listed twice keeps a single key whose value comes
        // from the last lookup.
        val permissionStates = permissions.associateWith { permission ->
            getEnhancedPermissionState(context, permission, activity)
        }
        
        return EnhancedMultiplePermissionState(permissionStates)
    }
    
    /**
     * 判断权限申请策略
     * 
     * @param context 应用上下文
     * @param permission 要检查的权限
     * @param config 权限请求配置
     * @param activity Activity 实例，用于检查权限状态
     * @return 权限申请策略结果
     */
    suspend fun determineRequestStrategy(
        context: Context,
        permission: String,
        config: PermissionRequestConfig,
        activity: ComponentActivity? = null
    ): PermissionRequestStrategyResult {
        // The branches below are tried in order, so a granted permission never reaches the
        // settings or dialog cases. Example: a permission that is permanently denied but has no
        // recorded history skips NAVIGATE_TO_SETTINGS and goes on to the threshold check. It ends
        // in DIRECT_REQUEST when either dialog flag is off.
        val enhancedState = getEnhancedPermissionState(context, permission, activity)
        
        PermissionLogger.d(TAG, "权限策略判断 - 权限: $permission, 已授予: ${enhancedState.basicState.isGranted()}, 永久拒绝: ${enhancedState.basicState.isPermanentlyDenied()}, 有拒绝历史: ${enhancedState.denialHistory.hasDenialHistory}, 拒绝次数: ${enhancedState.denialHistory.totalDenialCount}")
        
        return when {
            // 如果已经授予权限，直接返回
            enhancedState.basicState.isGranted() -> {
                // Only this result leaves denialHistory null; every other strategy carries the
                // history that was looked up.
                PermissionRequestStrategyResult(
                    strategy = PermissionRequestStrategy.ALREADY_GRANTED,
                    reason = "权限已授予"
                )
            }
            
            // 如果被永久拒绝且有拒绝历史，引导用户到设置页面
            enhancedState.basicState.isPermanentlyDenied() && enhancedState.denialHistory.hasDenialHistory -> {
                PermissionRequestStrategyResult(
                    strategy = PermissionRequestStrategy.NAVIGATE_TO_SETTINGS,
                    denialHistory = enhancedState.denialHistory,
                    reason = "权限被永久拒绝且有拒绝历史"
                )
            }
            
            // 如果启用拒绝历史功能且超过拒绝阈值，显示拒绝对话框
            config.enableDenialHistory && 
            config.showDenialDialog && 
            enhancedState.denialHistory.exceedsDenialThreshold(config.denialThreshold) -> {
                // This branch is reached only when enableDenialHistory and showDenialDialog are
                // both true; with either one off, a history over the threshold still ends in
                // DIRECT_REQUEST. The reason text shows count and threshold, reading (4/3) for a
                // count of 4 and a threshold of 3.
                PermissionRequestStrategyResult(
                    strategy = PermissionRequestStrategy.SHOW_DENIAL_DIALOG,
                    denialHistory = enhancedState.denialHistory,
                    reason = "超过拒绝阈值 (${enhancedState.denialHistory.totalDenialCount}/${config.denialThreshold})"
                )
            }
            
            // 其他情况，直接申请权限
            else -> {
                // This is the fallback for everything not granted, not permanently denied with
                // history, and not over an active threshold, including a first request with empty
                // history.
                PermissionRequestStrategyResult(
                    strategy = PermissionRequestStrategy.DIRECT_REQUEST,
                    denialHistory = enhancedState.denialHistory,
                    reason = "首次申请或未超过拒绝阈值"
                )
            }
        }
    }
    
    /**
     * 判断多个权限的申请策略
     * 
     * @param context 应用上下文
     * @param permissions 要检查的权限列表
     * @param config 权限请求配置
     * @param activity Activity 实例，用于检查权限状态
     * @return 每个权限的申请策略结果
     */
    suspend fun determineMultipleRequestStrategy(
        context: Context,
        permissions: List<String>,
        config: PermissionRequestConfig,
        activity: ComponentActivity? = null
    ): Map<String, PermissionRequestStrategyResult> {
        // This has the same list-order and last-duplicate-wins behaviour as
        // getEnhancedPermissionsState, and each entry repeats the full state and history lookup.
        return permissions.associateWith { permission ->
            determineRequestStrategy(context, permission, config, activity)
        }
    }
    
    /**
     * 检查是否应该显示权限说明
     * 
     * @param activity Activity 实例
     * @param permission 权限名称
     * @return 是否应该显示权限说明
     */
    fun shouldShowRationale(activity: ComponentActivity, permission: String): Boolean {
        // Android returns false both before the first request and after a denial it treats as
        // final, which is why isPermanentlyDenied also requires stored history to tell the two
        // apart.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
    }
    
    /**
     * 检查权限是否被永久拒绝
     * 
     * @param context 应用上下文
     * @param activity Activity 实例
     * @param permission 权限名称
     * @return 是否被永久拒绝
     */
    suspend fun isPermanentlyDenied(
        context: Context,
        activity: ComponentActivity,
        permission: String
    ): Boolean {
        // 如果权限已授予，不存在永久拒绝
        if (PermissionChecker.isPermissionGranted(context, permission)) {
            // A granted permission returns here without reading the history store.
            return false
        }
        
        // 检查是否有拒绝历史
        val denialManager = com.evdanex.roadtravel.basiclibrary.permission.history.PermissionDenialHistoryManager.getInstance(context)
        // Permanent denial is inferred from stored history plus no rationale. With no history, a
        // missing rationale is read as a first request and the result is false.
        val denialHistory = denialManager.getDenialHistory(permission)
        
        // 如果有拒绝历史但用户不再显示权限说明，则认为被永久拒绝
        return denialHistory.hasDenialHistory && !shouldShowRationale(activity, permission)
    }
    
    /**
     * 记录权限申请结果
     * 
     * @param context 应用上下文
     * @param permission 权限名称
     * @param granted 是否授予
     * @param isPermanentDenial 是否永久拒绝
     * @param source 请求来源
     */
    suspend fun recordPermissionResult(
        context: Context,
        permission: String,
        granted: Boolean,
        isPermanentDenial: Boolean = false,
        source: String? = null
    ) {
        // Grants are not stored, and this method does not clear an earlier denial history when a
        // later request succeeds.
        if (granted) {
            // 权限已授予，无需记录
            return
        }
        
        // 权限被拒绝，记录拒绝历史
        val denialManager = com.evdanex.roadtravel.basiclibrary.permission.history.PermissionDenialHistoryManager.getInstance(context)
        // The permanent flag and source are passed to the manager unchanged.
        denialManager.recordDenial(
            permission = permission,
            isPermanentDenial = isPermanentDenial,
            source = source
        )
        PermissionLogger.d(TAG, "记录权限拒绝: $permission, 永久拒绝: $isPermanentDenial")
    }
    
    /**
     * 批量记录权限申请结果
     * 
     * @param context 应用上下文
     * @param results 权限申请结果映射
     * @param activity Activity 实例，用于检查权限状态
     * @param source 请求来源
     */
    suspend fun recordMultiplePermissionResults(
        context: Context,
        results: Map<String, Boolean>,
        activity: ComponentActivity? = null,
        source: String? = null
    ) {
        PermissionLogger.d(TAG, "批量记录权限结果: $results, activity: ${activity != null}")
        // Denials are recorded only when an activity is given, since isPermanentlyDenied needs it
        // for the rationale check. With a null activity, every entry, denied or granted, is only
        // logged.
        results.forEach { (permission, granted) ->
            if (!granted && activity != null) {
                // 只对被拒绝的权限记录历史
                val isPermanentDenial = isPermanentlyDenied(context, activity, permission)
                // isPermanentlyDenied ran before this denial is stored, so it sees only earlier
                // history. A permission with no prior record is therefore stored with
                // isPermanentDenial false, even if no rationale is shown.
                PermissionLogger.d(TAG, "记录权限 $permission 拒绝, 永久拒绝: $isPermanentDenial")
                // granted is always false on this path, so recordPermissionResult takes its
                // recording branch.
                recordPermissionResult(context, permission, granted, isPermanentDenial, source)
            } else {
                PermissionLogger.d(TAG, "跳过记录权限 $permission - granted: $granted, activity: ${activity != null}")
            }
        }
    }
    
    /**
     * 权限申请策略
     */
    enum class PermissionRequestStrategy {
    /**
     * 直接申请权限
     */
    DIRECT_REQUEST,
    
    /**
     * 显示拒绝对话框
     */
    SHOW_DENIAL_DIALOG,
    
    /**
     * 引导用户到设置页面
     */
    NAVIGATE_TO_SETTINGS,
    
    /**
     * 权限已授予，无需申请
     */
    ALREADY_GRANTED
}
    
    /**
     * 权限申请策略结果
     * 
     * @property strategy 申请策略
     * @property denialHistory 拒绝历史（可选）
     * @property reason 策略原因
     */
    data class PermissionRequestStrategyResult(
        val strategy: PermissionRequestStrategy,
        val denialHistory: com.evdanex.roadtravel.basiclibrary.permission.core.PermissionDenialHistory? = null,
        val reason: String? = null
    )
    
    /**
     * 同步检查权限是否被永久拒绝
     * 用于非suspend函数中，目前始终返回 false
     * 
     * @param context 应用上下文
     * @param activity Activity 实例
     * @param permission 权限名称
     * @return 是否被永久拒绝
     */
    fun isPermanentlyDeniedSync(
        context: Context,
        activity: ComponentActivity,
        permission: String
    ): Boolean {
        return false
    }
}
