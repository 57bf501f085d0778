/*
 * Declares the one method a component uses to inject members into a BaseFragment.
 */
package com.evdanex.roadtravel.basiclibrary.mvvm.base;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public interface BaseFragment_GeneratedInjector {
  void injectBaseFragment(BaseFragment baseFragment);
}
