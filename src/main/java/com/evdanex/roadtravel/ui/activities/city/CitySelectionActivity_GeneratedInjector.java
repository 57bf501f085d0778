/*
 * Declares the one method a component uses to inject members into a CitySelectionActivity.
 */
package com.evdanex.roadtravel.ui.activities.city;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public interface CitySelectionActivity_GeneratedInjector {
  void injectCitySelectionActivity(CitySelectionActivity citySelectionActivity);
}
