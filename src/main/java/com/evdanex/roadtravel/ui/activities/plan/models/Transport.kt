/*
 * Pairs the from and to TransportInfo ends of one Timeline transport leg.
 */
package com.evdanex.roadtravel.ui.activities.plan.models

data class Transport(
    val from: TransportInfo,
    val to: TransportInfo
)
