/*
 * Declares the one method a component uses to inject members into an AIChatActivity.
 */
package com.evdanex.roadtravel.ui.activities.aichat;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public interface AIChatActivity_GeneratedInjector {
  void injectAIChatActivity(AIChatActivity aIChatActivity);
}
