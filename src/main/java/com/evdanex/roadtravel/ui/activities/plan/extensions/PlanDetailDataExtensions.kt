/*
 * Turns PlanDetailData into display data: six labelled rows, banner images, and a map centre read
 * from the first zone of the first section.
 */
package com.evdanex.roadtravel.ui.activities.plan.extensions

import com.evdanex.roadtravel.ui.activities.plan.models.PlanDetailData
import java.util.Locale

/**
 * Empty fitFor shows 所有人群; empty budget shows cost rounded to a whole number, so 1234.6 becomes
 * ¥1235.
 */
fun PlanDetailData.toDetailItems(): List<PlanDetailItem> {
    return listOf(
        PlanDetailItem("📅", "时长", "${this.days}天", PlanDetailItemType.DURATION),
        PlanDetailItem("🏛️", "景点", "${this.sceneNum}个景点", PlanDetailItemType.COUNT),
        PlanDetailItem("🚗", "类型", this.transport, PlanDetailItemType.TEXT),
        PlanDetailItem("📍", "总行程", "${this.distance}公里", PlanDetailItemType.DISTANCE),
        PlanDetailItem("👥", "适合人群", this.fitFor.ifEmpty { "所有人群" }, PlanDetailItemType.TEXT),
        PlanDetailItem(
            "💰", "人均", 
            this.budget.ifEmpty { "¥${String.format(Locale.CHINA, "%.0f", this.cost)}" },
            PlanDetailItemType.PRICE
        )
    )
}

fun PlanDetailData.getBanners(): List<String> {
    return this.covers
}

fun PlanDetailData.getMapLatitude(): Double {
    val firstZone = this.sections.firstOrNull()?.zones?.firstOrNull()
    // The fixed fallback applies when sections is empty or the first section has no zones.
    return firstZone?.lat ?: 31.2304
}

fun PlanDetailData.getMapLongitude(): Double {
    val firstZone = this.sections.firstOrNull()?.zones?.firstOrNull()
    return firstZone?.lng ?: 121.4737
}
