/*
 * Maps string group keys to lists of Android manifest permission strings and builds display
 * metadata for each group. Several lists depend on the device's SDK level, and they are fixed
 * once, when the object is first used. Every lookup goes through permissionGroupMap.
 * getPermissions is the base call that getGroupInfo and isPermissionInGroup build on, and
 * getAllGroupInfos combines the group names with getGroupInfo.
 */
package com.evdanex.roadtravel.basiclibrary.permission.config

import android.Manifest
import android.os.Build

/**
 * 权限组配置
 * 定义不同类型的权限组及其包含的权限
 */
object PermissionGroups {
    
    // 存储权限组
    const val STORAGE_GROUP = "storage"
    /**
     * The running device's SDK level picks the list once, at object initialization. On API 33
     * (TIRAMISU) and above, this group holds three media-read permissions. Below that, it holds
     * the two legacy external-storage permissions.
     */
    val STORAGE_PERMISSIONS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // Android 13+ 使用新的媒体权限
        listOf(
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_AUDIO
        )
    } else {
        // Android 12 及以下使用传统存储权限
        listOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }
    
    // 相机权限组
    const val CAMERA_GROUP = "camera"
    val CAMERA_PERMISSIONS = listOf(
        Manifest.permission.CAMERA
    )
    
    // 麦克风权限组
    const val MICROPHONE_GROUP = "microphone"
    val MICROPHONE_PERMISSIONS = listOf(
        Manifest.permission.RECORD_AUDIO
    )
    
    // 联系人权限组
    const val CONTACTS_GROUP = "contacts"
    val CONTACTS_PERMISSIONS = listOf(
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.WRITE_CONTACTS,
        Manifest.permission.GET_ACCOUNTS
    )
    
    // 电话权限组
    const val PHONE_GROUP = "phone"
    val PHONE_PERMISSIONS = listOf(
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.CALL_PHONE,
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.WRITE_CALL_LOG,
        Manifest.permission.ADD_VOICEMAIL,
        Manifest.permission.USE_SIP,
        Manifest.permission.PROCESS_OUTGOING_CALLS
    )
    
    // 短信权限组
    const val SMS_GROUP = "sms"
    val SMS_PERMISSIONS = listOf(
        Manifest.permission.SEND_SMS,
        Manifest.permission.RECEIVE_SMS,
        Manifest.permission.READ_SMS,
        Manifest.permission.RECEIVE_WAP_PUSH,
        Manifest.permission.RECEIVE_MMS
    )
    
    // 日历权限组
    const val CALENDAR_GROUP = "calendar"
    val CALENDAR_PERMISSIONS = listOf(
        Manifest.permission.READ_CALENDAR,
        Manifest.permission.WRITE_CALENDAR
    )
    
    // 位置权限组
    const val LOCATION_GROUP = "location"
    val LOCATION_PERMISSIONS = listOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION
    )
    
    // 传感器权限组
    const val SENSORS_GROUP = "sensors"
    /**
     * Below API 33 this list has one entry. On API 33 and above it has two.
     */
    val SENSORS_PERMISSIONS = buildList {
        add(Manifest.permission.BODY_SENSORS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(Manifest.permission.BODY_SENSORS_BACKGROUND)
        }
    }
    
    // 通知权限组
    const val NOTIFICATION_GROUP = "notification"
    /**
     * Below API 33 this list is empty. As a result, getGroupInfo returns null for this group,
     * getAllGroupInfos leaves it out, and getGroupForPermission can never return it.
     */
    val NOTIFICATION_PERMISSIONS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        listOf(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        emptyList()
    }
    
    /**
     * 获取所有权限组映射
     */
    private val permissionGroupMap = mapOf(
        LOCATION_GROUP to LOCATION_PERMISSIONS,
        STORAGE_GROUP to STORAGE_PERMISSIONS,
        CAMERA_GROUP to CAMERA_PERMISSIONS,
        MICROPHONE_GROUP to MICROPHONE_PERMISSIONS,
        CONTACTS_GROUP to CONTACTS_PERMISSIONS,
        PHONE_GROUP to PHONE_PERMISSIONS,
        SMS_GROUP to SMS_PERMISSIONS,
        CALENDAR_GROUP to CALENDAR_PERMISSIONS,
        SENSORS_GROUP to SENSORS_PERMISSIONS,
        NOTIFICATION_GROUP to NOTIFICATION_PERMISSIONS
    )
    
    /**
     * 根据权限组名称获取权限列表
     * @param groupName 权限组名称
     * @return 权限列表
     */
    fun getPermissions(groupName: String): List<String> {
        // An unknown group name returns an empty list, not null. A known group with an empty list,
        // such as notification below API 33, returns the same result, so callers cannot tell the
        // two cases apart.
        return permissionGroupMap[groupName] ?: emptyList()
    }
    
    /**
     * 获取所有支持的权限组名称
     */
    fun getAllGroupNames(): List<String> {
        // The names come back in the order the pairs were given to mapOf, which preserves
        // insertion order. Location comes first and notification last, and getAllGroupInfos keeps
        // this order.
        return permissionGroupMap.keys.toList()
    }
    
    /**
     * 检查权限是否属于某个组
     * @param permission 权限名称
     * @param groupName 权限组名称
     * @return 是否属于该组
     */
    fun isPermissionInGroup(permission: String, groupName: String): Boolean {
        // This is an exact string match. An unknown group name always gives false, because
        // getPermissions returns an empty list for it.
        return getPermissions(groupName).contains(permission)
    }
    
    /**
     * 根据权限获取所属的权限组
     * @param permission 权限名称
     * @return 权限组名称，如果不存在则返回 null
     */
    fun getGroupForPermission(permission: String): String? {
        // Entries are searched in map order, and the key of the first list that contains the
        // permission is returned. None of the lists shown here share a permission, so at most one
        // group can match. A permission outside every list gives null.
        return permissionGroupMap.entries.find { (_, permissions) ->
            permissions.contains(permission)
        }?.key
    }
    
    /**
     * 权限组信息数据类
     */
    data class PermissionGroupInfo(
        /** 权限组名称 */
        val name: String,
        /** 显示名称 */
        val displayName: String,
        /** 描述 */
        val description: String,
        /** 权限列表 */
        val permissions: List<String>,
        /** 是否为必需权限 */
        val isRequired: Boolean = false
    )
    
    /**
     * 获取权限组详细信息
     * @param groupName 权限组名称
     * @return 权限组信息，如果权限组不存在则返回 null
     */
    fun getGroupInfo(groupName: String): PermissionGroupInfo? {
        val permissions = getPermissions(groupName)
        /**
         * This check runs before the group-name switch. A group with no permissions on this device
         * gets null even though its name is known, for example notification on API 32.
         */
        if (permissions.isEmpty()) return null
        
        /**
         * Each branch repeats one group constant. A group added to permissionGroupMap without a
         * matching branch here falls through to else and returns null. getAllGroupInfos would then
         * silently drop it.
         */
        return when (groupName) {
            STORAGE_GROUP -> PermissionGroupInfo(
                name = STORAGE_GROUP,
                displayName = "存储权限",
                description = "访问设备存储空间，用于保存和读取文件",
                permissions = permissions
            )
            CAMERA_GROUP -> PermissionGroupInfo(
                name = CAMERA_GROUP,
                displayName = "相机权限",
                description = "使用设备相机进行拍照和录制视频",
                permissions = permissions
            )
            CONTACTS_GROUP -> PermissionGroupInfo(
                name = CONTACTS_GROUP,
                displayName = "联系人权限",
                description = "访问设备联系人信息",
                permissions = permissions
            )
            CALENDAR_GROUP -> PermissionGroupInfo(
                name = CALENDAR_GROUP,
                displayName = "日历权限",
                description = "访问设备日历信息",
                permissions = permissions
            )
            SMS_GROUP -> PermissionGroupInfo(
                name = SMS_GROUP,
                displayName = "短信权限",
                description = "发送和接收短信",
                permissions = permissions
            )
            PHONE_GROUP -> PermissionGroupInfo(
                name = PHONE_GROUP,
                displayName = "电话权限",
                description = "访问电话状态和拨打电话",
                permissions = permissions
            )
            NOTIFICATION_GROUP -> PermissionGroupInfo(
                name = NOTIFICATION_GROUP,
                displayName = "通知权限",
                description = "发送通知消息",
                permissions = permissions
            )
            MICROPHONE_GROUP -> PermissionGroupInfo(
                name = MICROPHONE_GROUP,
                displayName = "麦克风权限",
                description = "使用设备麦克风进行录音",
                permissions = permissions
            )
            // Location is the only group built with isRequired set to true. Every other branch
            // keeps the default, false.
            LOCATION_GROUP -> PermissionGroupInfo(
                name = LOCATION_GROUP,
                displayName = "位置权限",
                description = "获取设备位置信息，用于导航和定位服务",
                permissions = permissions,
                isRequired = true  // 位置权限设为必需
            )
            SENSORS_GROUP -> PermissionGroupInfo(
                name = SENSORS_GROUP,
                displayName = "传感器权限",
                description = "访问设备传感器数据",
                permissions = permissions
            )
            else -> null
        }
    }
    
    /**
     * 获取所有权限组的详细信息列表
     */
    fun getAllGroupInfos(): List<PermissionGroupInfo> {
        // mapNotNull drops the groups whose info is null. On an API 32 device, the 10 group names
        // produce 9 infos, because notification is skipped. On API 33 and above, all 10 appear.
        return getAllGroupNames().mapNotNull { getGroupInfo(it) }
    }
}
