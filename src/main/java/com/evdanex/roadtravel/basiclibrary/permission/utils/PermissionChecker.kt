/*
 * Answers permission questions for the app's own process without requesting anything. The grant
 * helpers build on one ContextCompat.checkSelfPermission call, and group names are turned into
 * permission lists by PermissionGroups. getPermissionState combines the grant flag with the
 * Activity's rationale flag to pick GRANTED, DENIED or PERMANENTLY_DENIED, and getPermissionsState
 * wraps one such state per permission in a MultiplePermissionState. The version helpers compare
 * the running SDK level with the level at which each runtime permission appeared. The
 * PackageManager helpers read labels, descriptions and the manifest's requested permissions,
 * returning null, false or an empty list when a lookup throws. The object keeps no state, so its
 * methods can be called in any order.
 */
package com.evdanex.roadtravel.basiclibrary.permission.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.evdanex.roadtravel.basiclibrary.permission.config.PermissionGroups
import com.evdanex.roadtravel.basiclibrary.permission.core.MultiplePermissionState
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionState
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionStatus

/**
 * 权限检查工具类
 * 提供全面的权限状态检查功能
 */
object PermissionChecker {
    
    /**
     * 检查单个权限是否已授予
     */
    fun isPermissionGranted(context: Context, permission: String): Boolean {
        // Only PERMISSION_GRANTED counts; any other result, including PERMISSION_DENIED, is
        // reported as not granted.
        return ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED
    }
    
    /**
     * 检查多个权限是否都已授予
     */
    fun arePermissionsGranted(context: Context, permissions: List<String>): Boolean {
        // all() stops at the first permission that is not granted, and it returns true for an
        // empty list, so an empty input reports granted.
        return permissions.all { isPermissionGranted(context, it) }
    }
    
    /**
     * 检查权限组中的所有权限是否都已授予
     */
    fun isPermissionGroupGranted(context: Context, groupName: String): Boolean {
        // Whatever list PermissionGroups returns is checked with all(), so a group that resolves
        // to no permissions reports granted.
        val permissions = PermissionGroups.getPermissions(groupName)
        return arePermissionsGranted(context, permissions)
    }

    /**
     * 获取单个权限的详细信息
     * @param context 上下文
     * @param permission 权限名称
     * @param activity 可选的Activity实例，用于检查权限拒绝状态
     * @return PermissionState 权限状态
     */
    fun getPermissionState(context: Context, permission: String, activity: ComponentActivity? = null): PermissionState {
        val isGranted = isPermissionGranted(context, permission)
        
        if (isGranted) {
            PermissionStatus.GRANTED
        } else {
            PermissionStatus.DENIED
        }

        // 没有Activity时无法判断是否应显示rationale
        val shouldShowRationale = if (activity != null) {
            ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
        } else {
            false
        }
        
        // 权限不是永久拒绝：当权限被授予或者可以显示rationale时
        val isNotPermanentlyDenied = shouldShowRationale || isGranted
        
        // Without an activity the rationale cannot be read, so the state stays DENIED. With one, a
        // denied permission whose rationale is not offered is reported PERMANENTLY_DENIED; before
        // the first request the platform answers the same, which is why callers also check history.
        val status = when {
            isGranted -> PermissionStatus.GRANTED
            // Example: not granted, an Activity given and rationale false make
            // isNotPermanentlyDenied false, so this branch yields PERMANENTLY_DENIED; the same
            // case with no Activity falls through to DENIED.
            activity != null && !isNotPermanentlyDenied -> PermissionStatus.PERMANENTLY_DENIED
            else -> PermissionStatus.DENIED
        }

        // shouldShowRationale is stored as read, so it is false whenever no Activity was passed,
        // even for a denied permission.
        return PermissionState(
            permission = permission,
            status = status,
            shouldShowRationale = shouldShowRationale
        )
    }
    
    /**
     * 获取多个权限的状态
     * @param context 上下文
     * @param permissions 权限列表
     * @param activity 可选的Activity实例，用于检查权限拒绝状态
     * @return MultiplePermissionState 多权限状态
     */
    fun getPermissionsState(context: Context, permissions: List<String>, activity: ComponentActivity? = null): MultiplePermissionState {
        // associateWith keys each state by its permission name and keeps input order, so a
        // repeated name ends up as a single map entry.
        return MultiplePermissionState(
            permissions = permissions.associateWith { getPermissionState(context, it, activity) }
        )
    }

    /**
     * 获取权限组状态
     */
    fun getPermissionGroupState(context: Context, groupName: String, activity: ComponentActivity? = null): MultiplePermissionState {
        // Resolves the group the same way as isPermissionGroupGranted, but each entry carries a
        // full state; only with an Activity can entries report rationale or PERMANENTLY_DENIED.
        val permissions = PermissionGroups.getPermissions(groupName)
        return getPermissionsState(context, permissions, activity)
    }

    /**
     * 检查权限是否应该显示 Rationale
     */
    fun shouldShowRequestPermissionRationale(
        activity: ComponentActivity,
        permission: String
    ): Boolean {
        // A thin wrapper over ActivityCompat so that the list overloads below share one call.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
    }

    /**
     * 检查多个权限是否应该显示 Rationale
     */
    fun shouldShowRequestPermissionRationale(
        activity: ComponentActivity,
        permissions: List<String>
    ): Boolean {
        // any() is true as soon as one permission wants a rationale and false for an empty list.
        return permissions.any { shouldShowRequestPermissionRationale(activity, it) }
    }

    /**
     * 获取未授予的权限列表
     */
    fun getDeniedPermissions(context: Context, permissions: List<String>): List<String> {
        // filterNot keeps the caller's order; together with getGrantedPermissions it splits the
        // input into two disjoint lists.
        return permissions.filterNot { isPermissionGranted(context, it) }
    }
    
    /**
     * 获取已授予的权限列表
     */
    fun getGrantedPermissions(context: Context, permissions: List<String>): List<String> {
        return permissions.filter { isPermissionGranted(context, it) }
    }
    
    /**
     * 获取应该显示 Rationale 的权限列表
     */
    fun getPermissionsNeedingRationale(
        activity: ComponentActivity,
        permissions: List<String>
    ): List<String> {
        return permissions.filter { shouldShowRequestPermissionRationale(activity, it) }
    }
    
    /**
     * 获取永久被拒绝的权限列表（当前始终返回空列表）
     */
    fun getPermanentlyDeniedPermissions(
        context: Context,
        activity: ComponentActivity,
        permissions: List<String>
    ): List<String> {
        return emptyList()
    }

    /**
     * 检查权限是否为危险权限
     */
    fun isDangerousPermission(permission: String): Boolean {
        return try {
            val permissionInfo = PermissionInfo()
            
            // Matches against a fixed set of names instead of asking the platform for a protection
            // level; a name outside this set falls through to the else branch.
            when (permission) {
                // 位置权限
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION -> true
                
                // 存储权限
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE -> true
                
                // 通讯录权限
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS -> true
                
                // 电话权限
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE -> true
                
                // 短信权限
                Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_SMS -> true
                
                // 相机和录音权限
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO -> true

                // Android 13+ 新增权限
                else -> {
                    // The media and notification names count as dangerous only on API 33 and
                    // above; on older releases they return false here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        when (permission) {
                            Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_AUDIO,
                            Manifest.permission.READ_MEDIA_VIDEO,
                            Manifest.permission.POST_NOTIFICATIONS -> true
                            else -> false
                        }
                    } else {
                        false
                    }
                }
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 检查权限是否在当前系统版本可用
     */
    fun isPermissionAvailable(permission: String): Boolean {
        // Gates each permission by the API level that introduced it, and any name not listed is
        // treated as available on every version. Example: ACCESS_BACKGROUND_LOCATION returns false
        // on API 28 and true on API 29.
        return when {
            // 通知权限需要Android 13+
            permission == Manifest.permission.POST_NOTIFICATIONS -> 
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            
            // 媒体权限需要Android 13+
            permission == Manifest.permission.READ_MEDIA_IMAGES ||
            permission == Manifest.permission.READ_MEDIA_AUDIO ||
            permission == Manifest.permission.READ_MEDIA_VIDEO -> 
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            
            // 后台位置权限需要Android 10+
            permission == Manifest.permission.ACCESS_BACKGROUND_LOCATION -> 
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            
            // 后台传感器权限需要Android 13+
            permission == Manifest.permission.BODY_SENSORS_BACKGROUND -> 
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            
            else -> true
        }
    }
    
    /**
     * 过滤当前系统可用的权限
     */
    fun filterAvailablePermissions(permissions: List<String>): List<String> {
        // Drops the names that isPermissionAvailable rejects and keeps the others in their
        // original order.
        return permissions.filter { isPermissionAvailable(it) }
    }

    /**
     * 获取权限的友好描述
     */
    fun getPermissionLabel(context: Context, permission: String): String? {
        return try {
            val pm = context.packageManager
            // getPermissionInfo throws NameNotFoundException for an unknown permission name; the
            // catch turns that and any other failure into null.
            val permissionInfo = pm.getPermissionInfo(permission, 0)
            permissionInfo.loadLabel(pm).toString()
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * 获取权限的描述
     */
    fun getPermissionDescription(context: Context, permission: String): String? {
        return try {
            val pm = context.packageManager
            val permissionInfo = pm.getPermissionInfo(permission, 0)
            // loadDescription can return null when the permission defines no description, hence
            // the safe call before toString.
            permissionInfo.loadDescription(pm)?.toString()
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * 检查权限是否在AndroidManifest中声明
     */
    fun isPermissionDeclaredInManifest(context: Context, permission: String): Boolean {
        return try {
            // GET_PERMISSIONS is required for requestedPermissions to be filled in.
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                android.content.pm.PackageManager.GET_PERMISSIONS
            )
            // requestedPermissions is null when the app requests nothing, and the == true
            // comparison turns that null into false.
            packageInfo.requestedPermissions?.contains(permission) == true
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * 获取应用声明的所有权限
     */
    fun getDeclaredPermissions(context: Context): List<String> {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                android.content.pm.PackageManager.GET_PERMISSIONS
            )
            // A null requestedPermissions array becomes an empty list, so callers never have to
            // handle null.
            packageInfo.requestedPermissions?.toList() ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }
}
