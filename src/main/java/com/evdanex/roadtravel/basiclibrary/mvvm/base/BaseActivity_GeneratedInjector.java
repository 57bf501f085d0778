/*
 * Declares the one method a component uses to inject members into a BaseActivity.
 */
package com.evdanex.roadtravel.basiclibrary.mvvm.base;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public interface BaseActivity_GeneratedInjector {
  void injectBaseActivity(BaseActivity baseActivity);
}
