/*
 * Routes a suspending permission request through a headless fragment that is looked up by tag in
 * the host activity's support fragment manager, or added there with an immediate commit when
 * absent. The singleton holds no request state itself. All pending data lives on that fragment, so
 * every call for the same activity goes through one fragment. A host that is not a
 * FragmentActivity gets an Error result instead of a request, and cleanup removes the tagged
 * fragment, whose onDestroy then fails any request still waiting.
 */
package com.evdanex.roadtravel.basiclibrary.permission.fragment

import androidx.activity.ComponentActivity
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionResult
import com.evdanex.roadtravel.basiclibrary.permission.utils.PermissionLogger

/**
 * Fragment方式的权限管理器
 *
 * 提供基于Fragment的权限申请方案
 */
class FragmentPermissionManager private constructor() {

    companion object {
        @Volatile
        private var INSTANCE: FragmentPermissionManager? = null
        private const val TAG = "FragmentPermissionManager"

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside synchronized stops two racing threads from each building one.
         */
        fun getInstance(): FragmentPermissionManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: FragmentPermissionManager().also { INSTANCE = it }
            }
        }
    }

    /**
     * 使用Fragment方式申请权限
     *
     * @param activity 宿主Activity (必须是FragmentActivity)
     * @param permissions 权限列表
     * @param requestId 请求ID，默认自动生成
     * @return 权限申请结果
     */
    suspend fun requestPermissions(
        activity: ComponentActivity,
        permissions: List<String>,
        requestId: String = "fragment_permission_${System.currentTimeMillis()}"
    ): PermissionResult {
        PermissionLogger.d(TAG, "使用Fragment方式申请权限: $permissions, 请求ID: $requestId")

        // 确保Activity是FragmentActivity
        if (activity !is FragmentActivity) {
            PermissionLogger.e(TAG, "Activity不是FragmentActivity，无法使用Fragment方案")
            // The host is reported through an Error result rather than an exception, echoing the
            // requested list and id, so callers handle it like any other failed request.
            return PermissionResult.Error(
                permissions,
                requestId,
                IllegalStateException("Activity必须是FragmentActivity才能使用Fragment权限申请方案")
            )
        }

        val fragmentManager = activity.supportFragmentManager
        // Reusing the tagged fragment means one launcher and one pending slot serve the whole
        // activity. A second request made while the first is still waiting replaces it, and the
        // first resumes with Error.
        val permissionFragment = getOrCreatePermissionFragment(fragmentManager)

        // 确保Fragment已准备就绪
        PermissionLogger.d(TAG, "Fragment已准备就绪，开始权限申请流程")
        // Suspends until the fragment resumes the continuation: at once if everything is already
        // granted, later with the dialog's answer, or with Error on launch failure, replacement or
        // destruction.
        val result = permissionFragment.requestPermissions(permissions, requestId)

        PermissionLogger.d(TAG, "Fragment权限申请流程完成，结果: $result")
        return result
    }

    /**
     * 获取或创建权限申请Fragment
     */
    private fun getOrCreatePermissionFragment(fragmentManager: FragmentManager): PermissionRequestFragment {
        val existingFragment = fragmentManager.findFragmentByTag(PermissionRequestFragment.Companion.FRAGMENT_TAG)

        if (existingFragment is PermissionRequestFragment) {
            PermissionLogger.d(TAG, "使用已存在的PermissionRequestFragment")
            return existingFragment
        }

        PermissionLogger.d(TAG, "创建新的PermissionRequestFragment")
        val newFragment = PermissionRequestFragment()

        // commitNowAllowingStateLoss runs the add synchronously, so the fragment's onCreate has
        // registered its launcher before requestPermissions is called on it. It also does not
        // throw if the activity has already saved its state.
        fragmentManager.beginTransaction()
            .add(newFragment, PermissionRequestFragment.Companion.FRAGMENT_TAG)
            .commitNowAllowingStateLoss() // 立即提交，允许状态丢失

        PermissionLogger.d(TAG, "PermissionRequestFragment已添加")
        return newFragment
    }

    /**
     * 清理Fragment
     */
    fun cleanup(activity: ComponentActivity) {
        // Any exception from the lookup or removal is logged and swallowed, so cleanup never fails
        // its caller.
        try {
            // 确保Activity是FragmentActivity
            if (activity !is FragmentActivity) {
                PermissionLogger.w(TAG, "Activity不是FragmentActivity，无法清理Fragment")
                return
            }
            val fragmentManager = activity.supportFragmentManager
            val fragment = fragmentManager.findFragmentByTag(PermissionRequestFragment.Companion.FRAGMENT_TAG)

            if (fragment != null) {
                PermissionLogger.d(TAG, "清理PermissionRequestFragment")
                fragmentManager.beginTransaction()
                    .remove(fragment)
                    .commitNowAllowingStateLoss()
            }
        } catch (e: Exception) {
            PermissionLogger.e(TAG, "清理PermissionRequestFragment失败", e)
        }
    }

    /**
     * 检查Fragment是否已添加
     */
    fun hasPermissionFragment(activity: ComponentActivity): Boolean {
        // 确保Activity是FragmentActivity
        if (activity !is FragmentActivity) {
            return false
        }
        val fragmentManager = activity.supportFragmentManager
        // True whenever a fragment carries the shared tag, whether or not a request is pending on
        // it.
        return fragmentManager.findFragmentByTag(PermissionRequestFragment.Companion.FRAGMENT_TAG) != null
    }
}
