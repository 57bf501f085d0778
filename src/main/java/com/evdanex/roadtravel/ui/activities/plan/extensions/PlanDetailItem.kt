/*
 * One labelled detail row: icon, label, value and kind, defaulting to TEXT.
 */
package com.evdanex.roadtravel.ui.activities.plan.extensions

data class PlanDetailItem(
    val icon: String,
    val label: String,
    val value: String,
    val type: PlanDetailItemType = PlanDetailItemType.TEXT
)
