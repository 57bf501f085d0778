/*
 * Holds the details of one plan, read from JSON by Gson, in a single immutable data class. Each
 * property is tied to a snake_case JSON key by @SerializedName, so a Kotlin property can be
 * renamed freely but the string in its annotation must still match the key. The fields are counts,
 * flags, text, lists and two nested objects.
 */
package com.evdanex.roadtravel.ui.activities.plan.models

import com.google.gson.annotations.SerializedName

/**
 * Every constructor parameter has a default, so Kotlin also generates a no-argument constructor
 * that Gson can call. A key absent from the JSON then keeps its default: 0, false, an empty string
 * or an empty list. Only promptOptions and planCost default to null, so callers must null-check
 * those two.
 */
data class PlanDetailData(
    @SerializedName("prompt_options") val promptOptions: PromptOptions? = null,
    @SerializedName("scene_num") val sceneNum: Int = 0,
    @SerializedName("integral_cost_state") val integralCostState: Int = 0,
    @SerializedName("integral_cost") val integralCost: Int = 0,
    @SerializedName("from") val from: String = "",
    @SerializedName("to") val to: String = "",
    @SerializedName("days") val days: Int = 0,
    @SerializedName("transport") val transport: String = "",
    @SerializedName("plan_id") val planId: Int = 0,
    @SerializedName("ai_reqid") val aiReqid: String = "",
    @SerializedName("is_own") val isOwn: Boolean = false,
    @SerializedName("likes") val likes: Int = 0,
    @SerializedName("is_like") val isLike: Boolean = false,
    @SerializedName("user_id") val userId: Int = 0,
    @SerializedName("subject") val subject: String = "",
    @SerializedName("subtitle") val subtitle: String = "",
    @SerializedName("notice") val notice: String = "",
    @SerializedName("fit_for") val fitFor: String = "",
    @SerializedName("budget") val budget: String = "",
    @SerializedName("budget_detail") val budgetDetail: String = "",
    @SerializedName("pdf_state") val pdfState: Int = 0,
    @SerializedName("pdf_cover") val pdfCover: String = "",
    @SerializedName("pdf_url") val pdfUrl: String = "",
    @SerializedName("plan_cost") val planCost: PlanCost? = null,
    @SerializedName("sections") val sections: List<Section> = emptyList(),
    @SerializedName("cost_ok") val costOk: Boolean = false,
    @SerializedName("wish_id") val wishId: Int = 0,
    @SerializedName("can_edit") val canEdit: Boolean = false,
    @SerializedName("distance") val distance: Int = 0,
    @SerializedName("cost") val cost: Double = 0.0,
    @SerializedName("cost1") val cost1: Int = 0,
    @SerializedName("nickname") val nickname: String = "",
    @SerializedName("avatar") val avatar: String = "",
    @SerializedName("activities") val activities: List<String> = emptyList(),
    @SerializedName("covers") val covers: List<String> = emptyList()
)
