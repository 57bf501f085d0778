/*
 * Row kinds; toDetailItems tags duration, count, distance and price rows with them.
 */
package com.evdanex.roadtravel.ui.activities.plan.extensions

enum class PlanDetailItemType {
    TEXT, DURATION, PRICE, DISTANCE, COUNT
}
