/*
 * Declares the single call through which the component fills a MainActivity's injected members.
 */
package com.evdanex.roadtravel.ui.activities.main;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
