package com.evdanex.roadtravel.ui.activities.aichat.models

import com.google.gson.annotations.SerializedName

/**
 * 旅行服务流式传输完成数据对象
 */
data class YjFinishData(
    /** 请求 ID */
    @SerializedName("request_id")
    val requestId: String?,

    /** 模型提供商类型 */
    @SerializedName("provider")
    val provider: String?,

    /** 模型输出的文本片段 */
    @SerializedName("content")
    val content: String?,

    /** 内容类型 */
    @SerializedName("content_type")
    val contentType: String?,

    /** 模型建议用户是否需要更多信息 */
    @SerializedName("need_more")
    val needMore: Boolean?,

    /** 提示选项 */
    @SerializedName("prompt_options")
    val promptOptions: Any?,

    /** 场景编号 */
    @SerializedName("scene_num")
    val sceneNum: Int?,

    /** 积分消耗状态 */
    @SerializedName("integral_cost_state")
    val integralCostState: Int?,

    /** 本次消耗积分 */
    @SerializedName("integral_cost")
    val integralCost: Int?,

    /** 会话标识 */
    @SerializedName("context_id")
    val contextId: String?,

    /** 引用资源 */
    @SerializedName("option")
    val option: ChatOption?
)
