package com.evdanex.roadtravel.ui.fragments.home

import com.evdanex.roadtravel.ui.fragments.home.models.HomeData
import com.evdanex.roadtravel.ui.fragments.home.models.PlansData

/**
 * 首页UI状态
 */
data class HomeUiState(
    /** 是否已初始化 */
    val isInitialized: Boolean = false,
    
    /** 当前城市名称 */
    val cityName: String = "上海市",
    
    /** 当前纬度 */
    val latitude: Double = 0.0,
    
    /** 当前经度 */
    val longitude: Double = 0.0,
    
    /** 当前地址 */
    val address: String = "",
    
    /** 区域ID */
    val zoneId: Int = 0,
    
    /** 会话ID */
    val conversionId: String = "",
    
    /** 位置权限状态 */
    val hasLocationPermission: Boolean? = null,
    
    /** 最后执行的操作 */
    val lastAction: String = "",
    
    /** 首页数据 */
    val homeData: HomeData? = null,
    
    /** 选中的标签索引 */
    val selectedTagIndex: Int = 0,
    
    /** 行程列表数据 */
    val plansData: PlansData? = null
)
