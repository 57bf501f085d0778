/*
 * Declares the hook that SingletonC implements to inject fields into the application.
 */
package com.evdanex.roadtravel.application;

public interface RoadTravelApplication_GeneratedInjector {
  void injectRoadTravelApplication(RoadTravelApplication roadTravelApplication);
}
