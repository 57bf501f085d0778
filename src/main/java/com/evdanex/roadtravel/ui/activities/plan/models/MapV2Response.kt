/*
 * Wraps a list of Route values, with no default for the list.
 */
package com.evdanex.roadtravel.ui.activities.plan.models

data class MapV2Response(
    val routes: List<Route>
)
