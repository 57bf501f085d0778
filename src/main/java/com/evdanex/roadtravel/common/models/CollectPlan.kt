/*
 * Single-field model carrying only a plan's integer id.
 */
package com.evdanex.roadtravel.common.models

data class CollectPlan(
    val id: Int
)
