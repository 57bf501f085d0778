package com.evdanex.roadtravel.ui.activities.favorite.models

import com.google.gson.annotations.SerializedName
import com.evdanex.roadtravel.ui.activities.plan.models.PromptOptions

/**
 * 收藏列表项数据模型
 */
data class FavoriteListItem(
    /**
     * 方案ID
     */
    val id: Int = 0,
    
    /**
     * 出发地
     */
    val from: String = "",
    
    /**
     * 旅游天数
     */
    val days: Int = 0,
    
    /**
     * 场景数量
     */
    @SerializedName("scene_num")
    val sceneNum: Int = 0,
    
    /**
     * 目的地
     */
    val to: String = "",
    
    /**
     * 提示选项
     */
    @SerializedName("prompt_options")
    val promptOptions: PromptOptions,
    
    /**
     * 创建时间
     */
    @SerializedName("created_at")
    val createdAt: Long = 0,
    
    /**
     * 主题
     */
    val subject: String = "",
    
    /**
     * PDF状态
     */
    @SerializedName("pdf_state")
    val pdfState: Int = 0,
    
    /**
     * PDF URL
     */
    @SerializedName("pdf_url")
    val pdfUrl: String = "",
    
    /**
     * PDF封面URL
     */
    @SerializedName("pdf_cover")
    val pdfCover: String = ""
)
