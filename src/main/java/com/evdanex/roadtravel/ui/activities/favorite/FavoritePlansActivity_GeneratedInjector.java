/*
 * Declares the method that Hilt_FavoritePlansActivity calls on its component to inject a
 * FavoritePlansActivity.
 */
package com.evdanex.roadtravel.ui.activities.favorite;

public interface FavoritePlansActivity_GeneratedInjector {
  void injectFavoritePlansActivity(FavoritePlansActivity favoritePlansActivity);
}
