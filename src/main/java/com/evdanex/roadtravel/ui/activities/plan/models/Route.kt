/*
 * One day's route with its cost, distance and polyline of coordinate lists.
 */
package com.evdanex.roadtravel.ui.activities.plan.models

data class Route(
    val cost: Int,
    val day: Int,
    val distance: Int,
    val polyline: List<List<Double>>
)
