/*
 * Closed set of messages carried by AppEventBus; because the class is sealed, a when over AppEvent
 * can cover every subclass without an else branch.
 */
package com.evdanex.roadtravel.common.events

import com.evdanex.roadtravel.ui.fragments.home.models.PlanItem

sealed class AppEvent {
    data class ShowBindPhoneDialog(
        val reason: String = "",
        val source: String = "Network"
    ) : AppEvent()
    
    data class CityChanged(
        val cityName: String
    ) : AppEvent()
    
    data class LocationSuccess(
        val cityName: String,
        val latitude: Double,
        val longitude: Double,
        val source: String = "CitySelection"
    ) : AppEvent()
    
    data class FavoritesChanged(
        val source: String,
        val action: String,
        val planId: Int? = null
    ) : AppEvent()
    
    /**
     * newPlanId falls back to planItem.planId, so callers pass it only when the favorite's id
     * differs from the item's.
     */
    data class FavoriteStatusChanged(
        val planItem: PlanItem,
        val isFavorited: Boolean,
        val newPlanId: Int = planItem.planId
    ) : AppEvent()
    
    data class LoginStateChanged(
        val isLoggedIn: Boolean
    ) : AppEvent()
}
